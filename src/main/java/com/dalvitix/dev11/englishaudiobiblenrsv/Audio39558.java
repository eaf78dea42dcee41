/*
 * Shows one audio playlist in a RecyclerView under a control bar with play, pause, previous, next,
 * shuffle, repeat and a seek bar. The playlist is built in one of two ways. If it can be expanded,
 * it comes from Audio39558_PlaylistManager through load, expand and save requests, and the results
 * arrive as local broadcasts at PlaylistManagerReceiver. Otherwise it is built straight from
 * resource arrays. onStart binds AudioService for playback and AudioCacheService for downloads and
 * registers the receivers, and onStop undoes all of that. AudioServiceReceiver turns the service's
 * state, position and title broadcasts into UI updates. Long-pressing a track offers track info,
 * setting it as a sound (after permission steps), sharing and cache actions.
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

import com.dalvitix.dev11.englishaudiobiblenrsv.AudioService.PlaybackState;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.LoadMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.PlaylistExpander;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio39558 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
	// NOTE: These variables are not saved when the activity is re-created. They persist
	//       only if the process remains running.
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * The playlist file name goes to every load and save request sent to the playlist manager.
	 * When the cache service connects, the entries in the audio cache file are merged into it and
	 * the file is deleted. The cache info file is then made the service's current file.
	 */
	private static final String
			PLAYLIST_FILENAME = "Audio39558_playlist.json",
			AUDIO_CACHE_FILENAME = "audio_cache.dat",
			AUDIO_CACHE_INFO_FILENAME = "Audio39558_cache.dat";

	private static final String
			LABEL_FIREBASE = "Audio",
			EVENT_FIREBASE = LABEL_FIREBASE.toLowerCase() + "_event";

	/**
	 * Intent extras read only in onCreate, and only on a first launch. A non-negative
	 * AutoPlayTrack value becomes autoPlayTrackIndex, which later starts that track once the
	 * playlist and the service are both ready.
	 */
	private static final String

			EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack",
			EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. They let a re-created
	 * activity reopen the track info dialog, resume a track info lookup, restore the title text
	 * and keep the refresh-action flags. The "LastBad" key carries lastBadInfoUrl.
	 */
	private static final String

			BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo",
			BUNDLE_LAST_BAD_7_HTML = "LastBad7Html",
			BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
			BUNDLE_STATUS_TEXT = "StatusText",
			BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
			BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction",
			BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
			BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle",
			BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
			BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist",
			BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear",
			BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
			BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
			BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Keys in the player preferences file. Each value is an enum constant's name(), and
	 * getRepeatMode/getShuffleMode turn it back with valueOf, so renaming an enum constant makes
	 * stored values unreadable.
	 */
	private static final String
			REPEAT_MODE_KEY = "REPEAT_MODE",
			SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Ids for the managed dialogs. showDialog with one of these ids leads to onCreateDialog on
	 * first use and to onPrepareDialog on every show.
	 */
	private static final int

			DIALOG_TRACK_INFO_ID = 2,
			DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * The values 1, 2 and 3 serve three roles at once: context-menu group ids, the action stored
	 * in pendingRequestCode, and runtime-permission request codes. The value 50 is used only with
	 * startActivityForResult for the system write-settings screen, so it never collides with them.
	 */
	private static final int

			REQUEST_RINGTONE = 1,
			REQUEST_NOTIFICATION_SOUND = REQUEST_RINGTONE + 1,
			REQUEST_ALARM_SOUND = REQUEST_NOTIFICATION_SOUND + 1,
			REQUEST_WRITE_SETTINGS = 50;

	private static final int SHARE_GROUP = 4;
	private static final int VIEW_TYPE = 6;

	/* Context menu group ids:
	 *   1-3: Set as ringtone, notification or alarm sound
	 *   4: Share
	 *   6: Track info
	 *   11-19: Playback and cache actions
	 */

	@Override
	protected final boolean isAdEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(com.dalvitix.dev11.englishaudiobiblenrsv.R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39558_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(com.dalvitix.dev11.englishaudiobiblenrsv.R.layout.audio_main);
	}

	/**
	 * Refreshed on every onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist currentPlaylist;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * audioServiceBound is set only once the connection callback arrives. serviceBindRequested
	 * covers the gap before that, so onStart does not bind a second time while a bind is in
	 * flight. startProgressPending records a refresh-animation request made before the menu item
	 * exists. playlistExpandable decides whether the playlist manager is used at all.
	 */
	private boolean
			audioServiceBound = false, audioCacheServiceBound, showRingtoneOption = false, showNotificationOption = false,
			showAlarmOption = false, showShareContextOption = true, showShareMenuItem = true, playlistExpandable,
			needRefreshAction, startProgressPending, playFirstOnLoad, retainingInstance, serviceBindRequested = false;
	private MenuItem refreshItem;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	private MetadataLoader metadataLoader;
	AudioItem infoItem;
	private SeekBar seekBar;
	private String statusText;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	boolean showingTrackInfo;
	TrackInfoTask infoTask;
	volatile String lastBadInfoUrl;
	/**
	 * -1 means no request is pending. These two fields carry the chosen sound type and track
	 * position across the permission dialog, the system permission prompt and the write-settings
	 * screen, and every exit path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	private Toast toast = null;  // we need to reuse the same toast to prevent multiple messages stacking up
	/**
	 * applyThemeColors overwrites these with colors derived from the toolbar theme. If no toolbar
	 * theme is found and no text color is given, the initial values stay.
	 */
	private int controlsBackgroundColor, primaryColor = -536870913, secondaryColor = -536870913;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a background pass never outlives the activity's visible
	 * period.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created on the main thread along with the activity. Metadata callbacks post through it so
	 * that dialog and field updates run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick of blinkTimer flips the current-time view between visible and invisible.
	 * startBlink starts it on a Paused state, and stopBlink stops it and leaves the view visible.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
		@Override
		public final void run() {
			// Make the current time blink.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The flag flips after the visibility is applied, so the next tick does the
				// opposite: visible, invisible, visible, and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39558_activity_title);

		// Inflate the music controls before any of their views are looked up.
		ViewStub controls = (ViewStub) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(com.dalvitix.dev11.englishaudiobiblenrsv.R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id. applyThemeColors(int, int) later looks the controls up by
			// R.id.music_controls.
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();

			if (view == null) {
				// Nothing was inflated, so hide the stub.
				controls.setVisibility(View.GONE);
			}
		}

		// Set up the button click listeners

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.recycler);
		// The list's size does not depend on its contents, which lets RecyclerView skip relayout
		// when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A non-null bundle means the activity is being re-created. The dialog flags, the track
		// info strings, the status text and the refresh flags come back from it.
		Bundle b = savedInstanceState;
		boolean restoreInfoTask = false;

		if (b != null) {
			showingTrackInfo = b.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadInfoUrl = b.getString(BUNDLE_LAST_BAD_7_HTML);

			// A saved infoItem means a track info lookup was still running. The managed progress
			// dialog is shown again on restore, and its onPrepareDialog restarts the lookup for
			// this item.
			infoItem = b.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (infoItem != null) {
				restoreInfoTask = true;
			}

			trackInfoTitle = b.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = b.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = b.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = b.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = b.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = b.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = b.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = b.getString(BUNDLE_STATUS_TEXT);
			// The title text is put back right away, so the control bar shows it before the
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = b.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = b.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

			playlistExpandable = b.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Extras are read only without saved state. A rotation or other re-creation therefore does
		// not start the auto-play track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// autoLoad becomes false while a track info dialog or lookup is being restored. That
		// choice sets the saved playlist's max age to zero below.
		boolean autoLoad = !showingTrackInfo && !restoreInfoTask;

		playFirstOnLoad = false;

		// If the manager is already loading or expanding, no new request is sent, because its
		// broadcast will deliver the playlist. On a first launch the flags are still worked out
		// from the resource arrays.
		if (Audio39558_PlaylistManager.isLoadingOrExpanding(this)) {
			if (b == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_types, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_files);
			}

			// When nothing is attached yet, startRefreshAnimation only sets startProgressPending,
			// and onCreateOptionsMenu starts the animation once the refresh item exists.
			if (Audio39558_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_types, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. The value travels to the manager as MAX_AGE_MILLISECS
				// in the load request.
				long maxAge = 86400000L;
				if (!autoLoad) {
					// Track info is being restored, so load with a max age of zero.
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A playlist that can't be expanded is built straight from the resource arrays.
				PlaylistExpander exp = new PlaylistExpander(this);
				// The same path is used in expandPlaylist, and the two must stay equal for
				// isSamePlaylist checks between them to match.
				exp.path = "Audio39558/playlist_342287_214224_39558";
				PlaylistExpander resources = exp.addTracks(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_files, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_titles, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_descriptions, com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_types);
				resources.loadMode = LoadMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				// The built playlist becomes currentPlaylist straight away. updateTrackList then
				// attaches the adapter and may auto-play.
				currentPlaylist = resources.build();
				updateTrackList();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no configured text color, so the primary color is taken from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * primaryColor tints the play, pause, previous and next buttons and the time and title labels.
	 * secondaryColor tints the shuffle and repeat indicators in their "off" look. A textColor of
	 * -1 means the toolbar theme's background color picks a readable text color. If the theme id
	 * is 0, primaryColor keeps its earlier value.
	 */
	private void applyThemeColors(int textColor) {

		// If there is no configured text color, get a primary text color that looks good on
		// the toolbar background. Otherwise, use the configured text color.
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int color = ThemeUtils.getThemeColor(this, toolbarThemeId);
				primaryColor = ThemeUtils.getTextColor(color);
			}
		}
		else {
			primaryColor = textColor;
		}

		// The secondary color falls back to the primary color.
		secondaryColor = primaryColor;

		// With a toolbar theme, the secondary color is worked out from the background and the
		// chosen primary color. Otherwise it stays equal to the primary color, as set just above.
		int toolbarThemeId = ThemeUtils.getThemeResId(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			int backgroundColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
			secondaryColor = ThemeUtils.getSecondaryTextColor(backgroundColor, primaryColor);
		}

		ImageView btn = (ImageView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.play);
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.pause);
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView lbl = (TextView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.track_title);
		if (lbl != null) {
			lbl.setTextColor(primaryColor);
		}

		lbl = (TextView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.time_current);
		if (lbl != null) {
			lbl.setTextColor(primaryColor);
		}

		btn = (ImageView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.prev);
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.next);
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		lbl = (TextView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.time_total);
		if (lbl != null) {
			lbl.setTextColor(primaryColor);
		}
	}

	/**
	 * Called by the base activity with configured colors. A backgroundColor of -1 leaves the
	 * control bar's background as it is, and the text color is passed on to the single-argument
	 * overload.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor) {

		// The background is saved in controlsBackgroundColor as well as applied to the bar.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;

			LinearLayout l = (LinearLayout) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(textColor);
	}

	private static String audioEventName() {
		return EVENT_FIREBASE;
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is guarded, so a
	 * repeated onStart without an onStop in between does not bind or register twice. Results
	 * arrive later through the ServiceConnection callbacks.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked because the bind is asynchronous: serviceBindRequested stays true
		// from bindService until onStop resets it.
		if (!audioServiceBound && !serviceBindRequested) {

			serviceBindRequested = true;

			// Create the "start" intent and bind to it.
			Intent i = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
			bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Only audioCacheServiceBound guards this bind, and it turns true in onServiceConnected.
		if (!audioCacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Every receiver is nulled in onStop. A non-null receiver here therefore means it is
		// already registered.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}


		// Called before any connection callback. audioService may still hold the reference from
		// the last binding, because only onDestroy clears it. With no reference, the method shows
		// the idle "no track" state.
		refreshPlaybackUi();
	}

	/**
	 * Called only when returning from a stopped state. For an expandable playlist it reads the
	 * manager's status. EXPANDED triggers another expansion, SAVED triggers a load of a saved file
	 * no older than 24 hours, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio39558_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Saves the list scroll index and the playlist's player state and current track on every
	 * pause, because onStop may not run before the process is killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart. The playlist is saved unless the manager is already saving or expanding.
	 * Both services are unbound and the flags reset, so the next onStart binds again, and all
	 * receivers are unregistered. The title and seek bar references are nulled so they are looked
	 * up fresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is busy: it still holds the playlist handed to it and saves
		// after expanding.
		if (playlistExpandable && !Audio39558_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Cancelling with interrupt stops the loop in doInBackground at its next isCancelled
		// check, and onPostExecute then does nothing.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceBindRequested = false;
		}
		if (audioCacheServiceBound) {
			unbindService(cacheServiceConnection);
			audioCacheServiceBound = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A null trackTitleView makes refreshPlaybackUi rewrite the title from the service on the
		// next refresh.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running track info task so its callback does not reach a destroyed activity. It
	 * also drops the service reference, which onStop keeps.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause. It is true only between a configuration-change retain
		// and the next pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * infoItem is saved only while a lookup is in progress, so its presence alone tells onCreate
	 * to restore the lookup. The scroll offset is read from the live dialog only while it is
	 * showing. Otherwise the key is missing and onCreate gets 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (infoItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, infoItem);
		}

		outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadInfoUrl);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends an EXPAND request to the playlist manager. The expander carries only the path, the
	 * modes and the owner, with no tracks. It is handed over through the static setCurrentPlaylist
	 * before the service starts, and the service gets the resource array ids to build from. The
	 * finished playlist comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		final Context context = getApplicationContext();
		final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.action.EXPAND", null, context, Audio39558_PlaylistManager.class);

		PlaylistExpander exp = new PlaylistExpander(this);
		exp.path = "Audio39558/playlist_342287_214224_39558";
		exp.loadMode = LoadMode.AUTOMATIC;
		exp.shuffleMode = getShuffleMode();
		exp.repeatMode = getRepeatMode();
		exp.ownerClassName = getClass().getName();

		// Must come before startService, because the manager reads this static playlist when it
		// handles the request.
		Audio39558_PlaylistManager.setCurrentPlaylist(exp.build());

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_files);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_titles);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_descriptions);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalvitix.dev11.englishaudiobiblenrsv.R.array.Audio39558_track_types);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Makes the manager save the expanded playlist to PLAYLIST_FILENAME itself. The EXPANDED
		// branch of the receiver therefore does not call savePlaylistToFile.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and then just swapped onto the new playlist, and the list
	 * scrolls to the index savePosition stored. After that, one pending auto-play request is acted
	 * on, if there is one. Example: launched with AutoPlayTrack 3 and a stopped service, track 3
	 * plays and autoPlayTrackIndex goes back to -1. With no service yet, the request waits for
	 * onServiceConnected.
	 */
	private void updateTrackList() {
		if(recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, com.dalvitix.dev11.englishaudiobiblenrsv.R.layout.audio_list_row_audio39558));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// "listIndex" lives in the activity's own preferences and defaults to 0, the top of the
		// list.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null){
			int ix = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(ix);
			}
		}

		// Without a bound service, both the auto-play index and playFirstOnLoad stay set for
		// onServiceConnected to handle.
		if (currentPlaylist != null && audioService != null) {
			boolean ok = true;
			int pendingTrackIndex = -1;

			// An explicit track index takes priority over playFirstOnLoad and is consumed here, so
			// it plays at most once.
			if (autoPlayTrackIndex >= 0) {
				pendingTrackIndex = autoPlayTrackIndex;
				autoPlayTrackIndex = -1;
			}
			else if (playFirstOnLoad) {
				pendingTrackIndex = 0;
			}
			else {
				ok = false;
			}

			if (ok) {
				boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				// Playback starts only if the service is idle, or paused on a different playlist.
				// A paused track from this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(pendingTrackIndex);
				}

				playFirstOnLoad = false;
			}
		}
	}

	/**
	 * -1 means no auto-play request. It is set from the launch intent and cleared once it has been
	 * acted on, here or in onServiceConnected.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Passed to AudioLabels.getLabel to build the share text when nothing more specific is
	 * available.
	 */
	int labelIndex = -1;

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored before any
	 * playback starts.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		audioEventName();
		getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39558_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39558");
	}

	/**
	 * The playlist's current index moves even when the service is missing. The item comes from the
	 * adapter, so the position must be valid for it. The service gets the playlist and a play
	 * intent carrying TRACK_INDEX, with startPosition 0 and auto-resume off so the track starts
	 * from the beginning.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(currentPlaylist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);

		// The intent goes through startService, so playback keeps the service alive beyond the
		// binding.
		startService(intent);

		// Force the track title view to be looked up again.
		trackTitleView = null;

		// If the service isn't bound yet, the same play intent is used to bind. Otherwise the UI
		// is refreshed right away, and the nulled title view makes that refresh show the new
		// track's text.
		if (!audioServiceBound) {

			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
		}
	}

	/**
	 * A named preferences file, unlike the per-activity getPreferences file that savePosition
	 * uses. The repeat and shuffle choices live here.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode goes to the service, to the local playlist, to the indicator and to the preferences
	 * file, which is the source getRepeatMode reads. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String confirmationMessage) {
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putString(REPEAT_MODE_KEY, mode.name());
				e.commit();
			}
		}

		if (confirmationMessage != null && confirmationMessage.length() > 0) {
			showToast(confirmationMessage);
		}
	}

	/**
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
	 * shuffled as well only when hasSameOrder says it does not already match the local order,
	 * which avoids shuffling one order twice.
	 */
	private void setShuffleMode(ShuffleMode mode, String confirmationMessage) {
		Playlist active = null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		if(audioService != null) {
			active = audioService.getPlaylist();
		}

		if (active != null) {
			active.shuffleMode = mode;
			// Because currentPlaylist is null-checked inside the condition, a missing local
			// playlist still lets the service's playlist be shuffled.
			if (mode == ShuffleMode.SHUFFLE && !(currentPlaylist != null && active.hasSameOrder(currentPlaylist))) {
				active.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putString(SHUFFLE_MODE_KEY, mode.name());
				e.commit();
			}
		}

		if (confirmationMessage != null && confirmationMessage.length() > 0) {
			showToast(confirmationMessage);
		}
	}

	/**
	 * The stored value wins and defaults to OFF when absent. The fallback chain below runs only if
	 * the preferences object itself is null. An unrecognised stored string makes valueOf throw
	 * IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode: the stored name, then SEQUENTIAL by default, with the playlist
	 * and service fallbacks used only when preferences are null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			mode = ShuffleMode.valueOf(preferences.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION turned into 0, for updateTrackList to
	 * scroll back to. It also stores the playlist's player state name and current track index.
	 */
	private void savePosition() {
		if (layoutManager == null) {
			return;
		}
		int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(firstVisibleItemIndex == RecyclerView.NO_POSITION) {
			firstVisibleItemIndex = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putInt("listIndex", firstVisibleItemIndex);
				if (currentPlaylist != null) {
					editor.putString("playerState", currentPlaylist.playerState.name());
					editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The share item is either pinned to the action bar or removed. The refresh item is kept only
	 * when needRefreshAction is true, and is then held in refreshItem so startRefreshAnimation can
	 * expand its action view. An animation requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.dalvitix.dev11.englishaudiobiblenrsv.R.menu.audio_list_options_menu, menu);

		// Force display of the share icon in the Action Bar (default is to display in the overflow)

		if (showShareMenuItem) {
			MenuItem shareMenuItem = menu.findItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.refresh);
		}


		// Finishes menu creation through the base activity's own createOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat submenu entries always
	 * follow the stored modes rather than the last tap.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if(sub != null) {
				MenuItem checkItem = sub.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode_off : com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode_on);
				if(checkItem != null)
					checkItem.setChecked(true);
			}

		}
		MenuItem repeatItem = menu.findItem(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if(sub != null) {
				RepeatMode mode = getRepeatMode();
				int strRepeatItem = com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					strRepeatItem = com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					strRepeatItem = com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					strRepeatItem = com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_single;
					break;
				}
				MenuItem checkRepeatItem = sub.findItem(strRepeatItem);
				if(checkRepeatItem != null)
					checkRepeatItem.setChecked(true);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries leave handled false, so the base class also sees them. The repeat
	 * entries apply only when a playlist exists. Refresh saves the list position first and then
	 * asks the manager to expand again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.goto_current_track:
			handled = true;

			Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Refreshing restarts expansion and the refresh animation. PLAYLIST_EXPANDED or
		// ERROR_EXPANDING stops the animation later.
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.refresh:
			handled = true;

			savePosition();
			expandPlaylist();

			audioEventName();
			getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39558_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio39558");
			Analytics.trackEvent("Audio", "Refresh", null);
			break;
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.stop:
			handled = true;

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Share text comes from the first source that gives something. First is the service's
		// now-playing text (unless it is the "no track" string) plus the URI for a remote track.
		// Next is the local playlist's current item through buildNowPlayingText. Last is the label
		// for labelIndex.
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.share:
			handled = true;

			String message = "";
			// Example: now-playing text "T" and a remote item with URI U give the listening_to
			// text for "T", followed by a space and U.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track))) {
					message = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				// Used only when the service has no track and the local playlist has a current
				// index other than -1.
				message = buildNowPlayingText(currentPlaylist.getCurrentItem());
			}
			if(message.length() == 0) {
				message = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.listening_to, AudioLabels.getLabel(this, labelIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			break;
		}

		handled = handled || super.onOptionsItemSelected(item);

		return handled;
	}

	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null) {
			return false;
		}

		return currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each added item uses the track position as its item id and the action as its group id.
	 * onContextItemSelected reads the action back from getGroupId and the track from getItemId.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// The track info entry is added only when the position resolves to an item.
				// Otherwise only a generic header is shown.
				menu.add(VIEW_TYPE, position, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_title);
			}


			// The ringtone entry also requires a device with a phone radio, matching the check
			// setAsRingtone makes again.
			if (showRingtoneOption && isCellularDevice()) {
				menu.add(REQUEST_RINGTONE, position, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_ringtone);
			}

			if(showNotificationOption) {
				menu.add(REQUEST_NOTIFICATION_SOUND, position, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_notification_sound);
			}

			if(showAlarmOption) {
				menu.add(REQUEST_ALARM_SOUND, position, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_alarm_sound);
			}

			if(showShareContextOption) {
				menu.add(SHARE_GROUP, position, 0, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id taken as the track position. The sound actions
	 * first need write-settings access and then storage permission. Groups 11 to 19 cover
	 * download, cancel, play, pause, stop, reset progress and delete-cache actions. An unknown
	 * group goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// An id of -1 skips all handling and leaves the result to the superclass.
		int i = item.getItemId();
		if(i != -1) {
			if(item.getGroupId() == VIEW_TYPE) {
				handled = true;

				AudioItem audioItem = currentPlaylist != null ? currentPlaylist.getItem(i) : null;
				if (audioItem != null) {

					audioItem.type.isLiveStream();

					infoItem = audioItem;
					// Storing infoItem before showDialog matters: onPrepareDialog for the progress
					// dialog reads it to start the lookup.
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			else {
				switch (item.getGroupId()) {
				// Without write-settings access the user is first sent to the system screen.
				// onActivityResult then continues with the storage permission step for the same
				// pending action.
				case REQUEST_RINGTONE:
					handled = true;
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE, i);
						}
						else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, i);
						}
					}
					break;
				case REQUEST_NOTIFICATION_SOUND:
					handled = true;
					if(showNotificationOption) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION_SOUND, i);
						}
						else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, i);
						}
					}
					break;
				case REQUEST_ALARM_SOUND:
					handled = true;
					if(showAlarmOption) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM_SOUND, i);
						}
						else {
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, i);
						}
					}
					break;
				// A missing playlist or item gets an error toast, and no share intent is started.
				case SHARE_GROUP:
					handled = true;
					if(showShareContextOption) {
						Intent intent = null;
						if(this.currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(i);

							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								if(message.length() == 0) {
									message = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.listening_to, AudioLabels.getLabel(this, labelIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Downloads the track and plays it afterwards. The play request is packed into a
				// PendingIntent that the cache service fires once the download is done. Live
				// streams and items that can't be downloaded are skipped.
				case 11:
					handled = true;
					if (this.currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A fresh request code per PendingIntent keeps two pending play
							// requests from being treated as the same intent, since PendingIntent
							// matching ignores extras.
							int requestCode = IdGenerator.next();
							Playlist p = this.currentPlaylist;
							String trackTitle = audioItem.title;

							Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);

							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", i);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

							if (p != null) {
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", p.id);
							}

							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39558_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", trackTitle);
							}

							// Also handed to the service: a PendingIntent that reloads the saved
							// playlist file, together with the playlist id and the manager's
							// action prefix.
							final Intent loadIntent = Audio39558_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
							final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							// While the cache service is bound it is called directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								audioEventName();
								getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39558_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio39558");
							}
							else {
								Toast.makeText(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download only: the same checks as the entry above, with AUTOPLAY false and no
				// play intent.
				case 12:
					handled = true;
					if (this.currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadUrl(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				// Cancelling needs a bound cache service. There is no intent-based fallback.
				case 13:
					handled = true;
					if (this.currentPlaylist != null && audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Plays the chosen track through playTrack and logs a play event.
				case 14:
					handled = true;
					playTrack(i);

					audioEventName();
					getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39558_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39558");
					break;
				case 15:
					handled = true;
					playTrack(i);

					audioEventName();
					getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39558_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39558");
					break;
				// Pause and stop act only when the selected track is the service's current track
				// in this same playlist. Any other selection is ignored.
				case 16:
					handled = true;
					if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					handled = true;
					if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Resets stored progress to 0. For the track now playing it also seeks the player
				// to 0. The list is redrawn only when something was reset, so stored progress is
				// cleared only when the cache service is bound.
				case 18:
					handled = true;
					if (audioService != null && currentPlaylist != null) {
						boolean finished = false;

						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(currentPlaylist.getUri(i), 0);
							}

							finished = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(i), 0);
							finished = true;
						}

						if (finished) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file, either directly or through a DELETE intent to the cache
				// service when it is not bound.
				case 19:
					handled = true;
					if (this.currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Returning here skips the fallthrough handling at the end of the method.
				default:
					return super.onContextItemSelected(item);
				}
			}
		}
		// Unhandled items, and any item with id -1, fall through to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	private void requestStoragePermission(int action, int itemPosition) {
		// The pending fields are set first, because the already-granted path reads
		// pendingRequestCode instead of the action argument.
		pendingRequestCode = action;
		pendingTrackPosition = itemPosition;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not already granted

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed. After the user sees the explanation, try
				// again to request the permission.

				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending action (1, 2 or 3), so
								// onRequestPermissionsResult knows which kind of sound to set.
								ActivityCompat.requestPermissions(Audio39558.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};

				showConfirmDialog(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.file_save_permission_request), handler, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			}
			else {
				// Request the permission directly.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		}
		else {
			// Permission is already granted

			switch (pendingRequestCode) {
				// Permission is already granted, so the sound is set at once and the pending
				// request cleared. Any other pending code does nothing.
				case REQUEST_RINGTONE:
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * The same handler serves OK and Cancel and tells them apart by the button id. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder dialog =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickHandler)
						.setNegativeButton(android.R.string.cancel, clickHandler)
						.setOnCancelListener(cancelHandler);
		dialog.create().show();
	}

	/**
	 * An empty grantResults array counts as a denial, which is how an interrupted request is
	 * reported. The pending request is cleared on every path, including the superclass path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending action, so each case maps straight to a RingtoneManager
		// type.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				// Set the ringtone only if the user grants permission.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				// Set the notification sound only if the user grants permission.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				// Set the alarm sound only if the user grants permission.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Asks the user to grant write-settings access on the system screen for this package. The
	 * pending action survives until onActivityResult, where it is checked again. Declining or
	 * cancelling the dialog clears it.
	 */
	private void requestWriteSettingsPermission(int action, int itemPosition) {
		pendingRequestCode = action;
		pendingTrackPosition = itemPosition;

		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						// Call intent to request permission.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI makes the settings screen open on this app's own
						// entry.
						intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.write_settings_permission_request), handler, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel (DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * The write-settings check exists only from API 23 (M) onwards. Older versions are treated as
	 * always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Called from a metadata task callback, which may run off the UI thread. The task references
	 * are cleared at once. The progress dialog removal, the field updates and the info dialog are
	 * posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		infoTask = null;
		infoItem = null;

		// Inside the post, trackInfoScrollY resets to 0 so a new dialog opens at the top. An
		// analytics event records whether the URL matched the last failed one.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					// Log the status of the info item for analytics.

					if (isNewInfoUrl(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * A null URL counts as not new, as does one equal to the last URL whose stream query returned
	 * nothing.
	 */
	private boolean isNewInfoUrl(String url) {
		return url != null && !url.equals(lastBadInfoUrl);
	}

	/**
	 * The progress dialog cancels the running task when dismissed with back. The info dialog's
	 * view is kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset. OK or cancel clears showingTrackInfo, so a closed dialog is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO_ID: {
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// removeDialog discards the managed dialog, so it is not restored later
						// and the next showDialog builds a new one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
			} break;
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(com.dalvitix.dev11.englishaudiobiblenrsv.R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder =
						new AlertDialog.Builder(this)
								.setTitle(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int id) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				dialog = dialogBuilder.create();
				break;

			default:
				return super.onCreateDialog(id);

		}

		return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo* fields each time it is shown. Each optional
	 * section (artist, album, year, stream status, description) has its heading, divider and text
	 * hidden with GONE when the field is null or empty. Showing the progress dialog starts the
	 * lookup for infoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO_ID: {
				// The fields are applied only while showingTrackInfo is true. That covers a fresh
				// show as well as a restore after re-creation.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View heading, line;

					textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.track_has_no_title));
						}
					}

					// The same three-view pattern repeats for each section: visible with text when
					// the field has content, and all three GONE otherwise.
					heading = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.artist_heading);
					line = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.artist_text);

					// Artist is optional

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.album_heading);
					line = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.album_text);

					// Album is optional

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.year_heading);
					line = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.year_text);

					// Year is optional

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shoutcast_heading);
					line = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.shoutcast_text);

					// The shoutcast block is only shown when stream metadata is available

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.description_heading);
					line = trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.description_text);

					// The description block is optional but displays where available

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position once the dialog has been laid out.

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout. Before that, the
								// ScrollView has no content height to scroll within.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			} break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				// Use the infoItem object to start the task that gets the track info
				final AudioItem item = infoItem;
				// The progress dialog may be shown again after re-creation with infoItem restored
				// from the bundle. In that case the lookup starts again here.
				if (item != null) {
					// Live streams take the stream metadata path, and other tracks read file or
					// asset tags.
					if (item.type.isLiveStream()) {
						// Stream metadata is only requested for URLs that haven't failed before.
						if (isNewInfoUrl(item.uri)) {
							// infoItem stays set while the task runs, so onSaveInstanceState keeps
							// it and a re-created activity restarts the lookup.
							infoItem = item;

							MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
								@Override
								public final void onTrackInfo(StreamMetadata metadata) {
									// A null result marks this URL as failed. Later requests for
									// it skip the network and show the empty metadata directly.
									if (metadata == null) {
										// Remember the URL so it isn't queried again.
										lastBadInfoUrl = item.uri;
										metadata = StreamMetadata.empty();
									}
									showTrackInfo(item, metadata);
								}
							});
							infoTask = fetchTask;
							fetchTask.execute(new String[] {item.uri});
						}
						else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else {
						infoItem = item;

						// Shared by the asset and remote file tasks. The dialog is first filled as
						// for a track without stream metadata, and then the tag album, artist and
						// year replace the empty strings applyTrackInfo set.
						MetadataCallback listener = new MetadataCallback() {
							@Override
							public final void onMetadata(final TrackMetadata info) {
								infoTask = null;
								infoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
											applyTrackInfo(item, null);
											if (info != null) {
												trackInfoAlbum = info.album;
												trackInfoArtist = info.artist;
												trackInfoYear = info.year;
											}
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO_ID);
										}
									});
								}
							}
						};

						// Example of the path built for an asset: folder "audio" and URI "a.mp3"
						// give "audio/a.mp3". A null or empty folder leaves just "a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String file = item.uri;
								String folder = currentPlaylist != null ? currentPlaylist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException e) {
								// An asset that can't be opened still gets an info dialog, filled
								// only from the playlist's own title and description.
								e.printStackTrace();
								infoTask = null;
								infoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Show what the playlist already knows about the track.
											removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
											applyTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO_ID);
										}
									});
								}
							}
						}
						else {
							// Any other track is read by URI in a background task, with the same
							// callback.
							FileMetadataTask remoteTask = new FileMetadataTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// With no item, there is nothing to look up, so the progress dialog is
					// removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							}
						});
					}

					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");

				}
				break;
		}
	}

	/**
	 * Set in onCreate from the default display's rotation, and -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * The write-settings screen returns no useful result code, so access is checked again
	 * directly. If it was granted and a request is still pending, the flow goes on to the storage
	 * permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// If the user granted the permission, try again to set the sound.
				// Otherwise, clear the pending request.
				if (canWriteSettings()) {
					// Both pending values must still be set. A cancelled dialog will already have
					// reset them.
					if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackPosition);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager also counts as a phone.
	 */
	private boolean isCellularDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks come in order, each with its own toast: external storage must be mounted, a playlist
	 * and a valid item must exist, live streams are refused, and a ringtone needs a phone radio.
	 * Only then does SetRingtoneService get the item, the playlist folder and the sound type.
	 */
	private void setAsRingtone(int i, int type) {

		// If there is no external storage, we'll fail to put the file there so tell the user.
		final String state = Environment.getExternalStorageState();
		// Any storage state other than MEDIA_MOUNTED, including read-only, stops the request here.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (currentPlaylist != null) {
			AudioItem audioItem = currentPlaylist.isValidIndex(i) ? currentPlaylist.getItem(i) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream can't be used as a sound.
					Toast.makeText(this,getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
				}
				else {
					// Notification and alarm sounds are still allowed on devices without a phone
					// radio. Only the ringtone type is refused.
					if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,com.dalvitix.dev11.englishaudiobiblenrsv.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this,com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into a user-facing label for error toasts. Any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.alarm_sound);
		}
	}

	/**
	 * Builds the listening_to text for an item. With a title, the album, artist and year that are
	 * present are joined with ", " in parentheses. Example: title "T", album "A", no artist, year
	 * "Y" gives "T (A, Y)". Remote items then get " " and their URI.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Include more details in parentheses when available.

				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				// The parentheses appear only if at least one of the three details is non-empty,
				// so a bare title stays bare.
				if (showAlbum || showArtist || showYear) {
					title += " (";
					if (showAlbum) {
						title += album;
						if (showArtist) {
							title += ", " + artist;
						}

						if (showYear) {
							title += ", " + year;
						}
					}
					else if (showArtist) {
						title += artist;

						if (showYear) {
							title += ", " + year;
						}
					}
					else if (showYear) {
						title += year;
					}
					title += ")";
				}

				// Remote items also include their URL (but not in parentheses).

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			}
			else {
				// Without a title, the URI alone is used. With neither, the empty text still goes
				// through the listening_to format.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.listening_to, text);
	}

	/**
	 * Handles the control bar buttons. Play hands the playlist to the service and plays its
	 * current index. Previous and next go through the service when it plays this playlist;
	 * otherwise they only move the local selection. The indicators toggle shuffle and cycle repeat
	 * modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.play:
			// Every button that talks to the service does nothing until the service has connected
			// once.
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// If there is no playlist the index falls back to 0, although the service was just
				// given a null playlist.
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

				startService(intent);

				audioEventName();
				getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.Audio39558_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39558");
			}
			break;

		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.prev:
			// If another playlist is playing, or none, the local current index moves and the list
			// is redrawn, without any service call.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.next:
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,com.dalvitix.dev11.englishaudiobiblenrsv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode, and a toast
		// confirms the new state.
		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_shuffle:
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.audio_shuffle_is_off));
			}
			break;

		case com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_repeat:
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise the request is
	 * recorded in startProgressPending for onCreateOptionsMenu, and that flag is saved in the
	 * bundle across re-creation.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
		else {
			startProgressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a finished expansion doesn't start
	 * the animation later.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Syncs the control bar with the service. With no service, or one playing another playlist,
	 * everything resets to the idle state and the method returns early. Otherwise the seek bar
	 * range and position, the times, the title and the play/pause buttons come from the service.
	 * Progress polling starts while the service is playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.seekbar);

		if (seekBar != null) {
			// The early return also keeps the final updatePlayPauseButtons call from reaching a
			// null audioService.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is overwritten only if the view was lost, the status text is unknown,
				// or it still reads "no track". A title set by a broadcast is kept otherwise.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				// -1 from the service means the position is unknown, and it shows as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				}
				else {
					setTotalTime("0:00");
				}

				// Starts the one-second progressUpdater chain, which stops itself when playback
				// stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Only changes made by the user seek, and only within this playlist. The time label
			// still follows the thumb when another playlist is playing.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Seeking uses the seek bar's value directly, since its maximum was set to
						// the service's duration above.
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Polls the service once a second while it is playing. Each run reposts itself only while the
	 * seek bar exists and the service still reports playing. A null seek bar after onStop, or a
	 * non-playing state, ends the chain.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			// Update the seek position to match the media player.

			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// The next run is scheduled only while playback continues. A pause or stop lets
				// the chain end.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * When the service connects, its state and this playlist are reconciled. An empty service gets
	 * this playlist. A service already playing the same playlist has its instance adopted here, so
	 * indices and state are shared. Pending auto-play requests are then acted on and the mode
	 * indicators refreshed.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef, and get() may return null. Later
			// steps check for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startBlink();
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();

				// Only an empty service is seeded. A service busy with a different playlist keeps
				// it.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					// Use the current playlist to start populating the service
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (currentPlaylist.isSamePlaylist(activePlaylist)) {
					// The service's instance replaces the local one, so that list highlighting and
					// mode changes act on the object the service is actually using.
					currentPlaylist = activePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
					if (pa != null) {
						pa.setPlaylist(activePlaylist);
					}
				}

				// Auto-play here mirrors updateTrackList: it plays only if the service is stopped,
				// or paused on another playlist. The index is consumed either way.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			refreshModeIndicators();
		}

		// Only the flag is cleared. The audioService reference stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, the older cache file is merged into the service and deleted, and then the cache
	 * info file is made current. Both run on every connection.
	 */
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheServiceBound = true;
			// The merge runs before setCurrentFile.
			audioCacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
			audioCacheService.setCurrentFile(AUDIO_CACHE_INFO_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheServiceBound = false;
			metadataLoader = null;
		}
	};

	/**
	 * The time views are looked up once and then cached. onStop does not null them.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved in the
	 * bundle and compared against "no track" elsewhere.
	 */
	private void setTrackTitle(String info) {
		statusText = info;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(info);
		}
	}

	/**
	 * Stopping the blink also forces the time view visible, so it is never left hidden halfway
	 * through a blink. It does nothing until the time view has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only if it is no older than
	 * maxAgeMillis. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.action.LOAD", null, this, Audio39558_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the static setCurrentPlaylist before the SAVE request
	 * starts, because the manager saves that static playlist.
	 */
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.action.SAVE", null, this, Audio39558_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio39558_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Static so that CacheSyncTask can call it with its activity field. It is false without a
	 * bound cache service or with a null or empty file name. Otherwise it checks that the
	 * service's path for the file exists.
	 */
	static boolean isCachedFileAvailable(Audio39558 activity, String file) {

		return activity.audioCacheService != null && file != null && file.length() > 0 && new File(activity.audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * Fills the track info fields from the playlist item and, for streams, from the stream
	 * metadata. Artist, album and year are always cleared here. Only the tag callback in
	 * onPrepareDialog sets them afterwards.
	 */
	private void applyTrackInfo(AudioItem item, StreamMetadata info) {

		// The == comparison is by reference: metadata counts as empty only when it is null or the
		// very object returned by StreamMetadata.empty().
		if (info == null || info == StreamMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			// Builds the stream status block as five lines: online or offline (status non-zero
			// means online), current and unique listeners, peak listeners, maximum listeners and
			// bitrate.
			trackInfoShoutcast = getString(info.status != 0 ? com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_status_online : com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_status_offline) + newLine +
					getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
					getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_peak_listeners, info.peakListeners) + newLine +
					getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_max_listeners, info.maxListeners) + newLine +
					getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.metadata_bitrate, info.bitrate);
		}

		// Cleared each time, so a stream's info never shows a previous track's tags.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Looks the seek bar up again if onStop nulled it, and then sets the position to 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Turns the service's local broadcasts into UI updates. Every broadcast is dropped while the
	 * service is not playing this activity's playlist, so another screen's playback doesn't
	 * disturb this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Ignore the broadcasts while another playlist is playing.
			String action = intent.getAction();
			if(!isPlayingCurrentPlaylist()){
				return;
			}

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {

				String stateStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant. A missing or unknown value
				// makes valueOf throw.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				switch (state) {
				// Preparing already shows the pause button and resets the time, before any audio
				// plays.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				// Paused keeps the position and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				// Stopped resets progress and blanks the title, unless it already reads "no
				// track".
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					// A blank title leaves statusText as "". A later refreshPlaybackUi keeps that
					// value, because it rewrites only a null or "no track" status.
					if(statusText != null && !statusText.equals(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track))){
						setTrackTitle("");
					}
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra
							("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes "no track". While the service is stopped, a new text
				// blanks the title, unless the title currently reads "no track". Example: stopped
				// and showing "T", a new text "U" gives "".
				String info = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				if (info == null || info.length() == 0) {
					info = getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track);
				}
				else {
					if(audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(com.dalvitix.dev11.englishaudiobiblenrsv.R.string.no_track))) {
							info = "";
						}
					}
				}
				setTrackTitle(info);
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
				// Service errors replace the title with the error message. A missing message
				// changes nothing.
				String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Applies the manager's results. A loaded or expanded playlist replaces currentPlaylist, gets
	 * the stored modes and is synced with the service. A failed load triggers a fresh expansion.
	 * An expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The service only takes over the loaded playlist if it has none or is playing this one.
				boolean ok = true;
				// && binds tighter than ||: this is false when there is no service, or when the
				// service holds a different non-null playlist. It is worked out against the old
				// currentPlaylist, before the replacement below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					ok = false;
				}

				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();

				// The manager hands results back through the same static slot that expandPlaylist
				// and savePlaylistToFile write to.
				Playlist loadedPlaylist = Audio39558_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = mode;
					currentPlaylist.shuffleMode = shuffle;

					// syncPlaylist already gives the playlist to a service playing the same
					// source. The ok branch below also covers a service with no playlist.
					syncPlaylist(currentPlaylist);
					updateTrackList();
					refreshModeIndicators();
					// A loaded playlist is written back at once, which saves the stored modes
					// applied above.
					savePlaylistToFile();

					if (ok) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
						startBlink();
					}
				}

			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// If the load request failed, expand the playlist again.

				expandPlaylist();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same reconciliation as a load, with no save, because SAVE_AFTER_EXPANDING makes
				// the manager save it.
				boolean ok = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					ok = false;
				}

				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();

				Playlist expandedPlaylist = Audio39558_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					currentPlaylist = expandedPlaylist;
					currentPlaylist.repeatMode = mode;
					currentPlaylist.shuffleMode = shuffle;

					syncPlaylist(currentPlaylist);
					updateTrackList();
					refreshModeIndicators();

					if (ok) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				// Runs even if no playlist came back, so the animation never keeps spinning.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39558.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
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

	/**
	 * Moves the service's playback state onto a newly loaded local playlist. If the two differ but
	 * share a source, the service's current track is located in the local copy and made current.
	 * The player state is then copied over, and the service switches to the local instance. A
	 * service playlist with a different source ends the sync early.
	 */
	private void syncPlaylist(Playlist local) {

		if (audioService != null && local != null) {
			Playlist actualPlaylist = audioService.getPlaylist();

			// With no playlist in the service, it is simply handed the local one.
			if (actualPlaylist != null) {
				Playlist.checkState();

				// The comparison is against currentPlaylist. Both callers pass currentPlaylist as
				// local.
				if (!actualPlaylist.isEqualTo(currentPlaylist)) {

					// Only a playlist with the same source is synchronized.

					if (!actualPlaylist.isSamePlaylist(local)) {
						// An unrelated playlist in the service is left untouched, and the service
						// is not switched.
						return;
					}

					// The service playlist's index is trusted only if its item is the same as the
					// service's current item. Otherwise the current item is searched for in the
					// local playlist, first as an item and then by URI.
					int currentTrackIndex = actualPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(actualPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						// Look up the service's current track in the local playlist.
						AudioItem currentTrackFromService = audioService.getCurrentItem();
						if (currentTrackFromService != null) {
							currentTrackIndex = local.indexOf(currentTrackFromService);
							if (currentTrackIndex == -1) {
								currentTrackIndex = local.indexOfUri(currentTrackFromService.uri);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}

					// An index not found (-1) or out of range leaves the local current index
					// unchanged.
					if (local.isValidIndex(currentTrackIndex)) {
						local.setCurrentIndex(currentTrackIndex);
					}
				}

				// Copied so the adapter and savePosition show the real playback state.
				local.playerState = audioService.getState();
			}

			// From here the service uses the same Playlist object as the list, so later changes in
			// either are shared.
			audioService.setPlaylist(local);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A background pass that brings each playlist item's cache entry in line with the files on
	 * disk and with the player. The activity field must be set before execute, because
	 * doInBackground reads the activity's services and playlist from a worker thread. The result
	 * tells onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Read on both the worker and UI threads. The task holds no other reference to the
		 * activity.
		 */
		Audio39558 activity;

		@Override
		protected final void onPostExecute(Object result) {

			Boolean update = (Boolean) result;

			// After a cancel, onPostExecute is not called. The isCancelled check guards the redraw
			// anyway.
			if (!isCancelled() && update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Brings the cache states of the playlist items in line with the files and the player.

		@Override
		protected final Object doInBackground(Object[] params) {

			// Without a playlist or a bound cache service, nothing is changed and the result is
			// false.
			Playlist playlist = activity.currentPlaylist;
			boolean result = false;

			if (playlist != null && activity.audioCacheService != null) {

				// If file checking is off, every cached item is unmarked, because the availability
				// test below is skipped.
				boolean verifyFiles = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.currentPlaylist.size();
					// The loop checks isCancelled on each item, so cancelling in onStop stops it
					// part-way.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String file = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							if (activity.audioCacheService.containsItem(file)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);

								// Unmark cached files that can't be found.

								if (cacheItem.cached) {
									// Cached entries whose file is missing are unmarked.
									// DOWNLOADED entries not yet marked become saved when their
									// file exists and go back to NONE otherwise.
									if (!(verifyFiles && isCachedFileAvailable(activity, cacheItem.fileName))) {
										activity.audioCacheService.setSaved(file, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Both outcomes change the entry, so the result is true either
									// way.
									if (verifyFiles && isCachedFileAvailable(activity, cacheItem.fileName)) {
										activity.audioCacheService.setSaved(file, true);
									}
									else {
										activity.audioCacheService.setState(file, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// When auto-download is on, queued items are sent to the download
								// again. Only items that can be downloaded and are not live
								// streams qualify.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadUrl(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {

									// Only the current track may be playing or streaming.
									activity.audioCacheService.setState(file, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current track copies the player's state: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							// Other states leave the entry as it is.
							if (isCurrentPlaylist && isCurrentTrack) {

								// Mirror the state of the bound AudioService on the current track.

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(file, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(file, CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(file, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service, only the file checks run. Playback states are
					// left alone.
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String file = item.uri;

							if (activity.audioCacheService.containsItem(file)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
								if (cacheItem.cached) {
									if (!(verifyFiles && isCachedFileAvailable(activity, cacheItem.fileName))) {
										activity.audioCacheService.setSaved(file, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (verifyFiles && isCachedFileAvailable(activity, cacheItem.fileName)) {
										activity.audioCacheService.setSaved(file, true);
									}
									else {
										activity.audioCacheService.setState(file, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when media is playing and the
	 * service is playing this playlist. The buttons are looked up lazily because this can run
	 * before onCreate's lookups succeed.
	 */
	private void updatePlayPauseButtons(boolean isMediaPlaying) {

		// A true argument is not enough on its own: playback of another playlist still shows the
		// play button here.
		boolean currentPlaylistIsRunning = (isMediaPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.play);
		}

		if (playButton != null) {
			if (currentPlaylistIsRunning) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}


		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.pause);
		}

		if (pauseButton != null) {
			if (currentPlaylistIsRunning) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Both indicators follow the stored modes, not the service's, so they match what the menu
	 * shows.
	 */
	private void refreshModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SEQUENTIAL (and any other mode) resets the standard icon with the secondary "off" tint.
	 * SHUFFLE keeps the current icon and only tints it with the primary color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton btn = (ImageButton) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {

				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				// No drawable is set here, so the icon stays the one from the layout or the last
				// SEQUENTIAL call.
				case SHUFFLE:
					btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					btn.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the primary tint, with ONE_TRACK switching to its own icon. OFF
	 * and unknown modes use the standard icon with the secondary tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView btn = (ImageView) findViewById(com.dalvitix.dev11.englishaudiobiblenrsv.R.id.indicator_repeat);
		if (btn != null) {
			switch (mode) {

				case ALL_TRACKS:
					btn.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.getAttrColor(this, com.dalvitix.dev11.englishaudiobiblenrsv.R.attr.colorPrimary));
					btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				// This is the only mode with a different drawable. Leaving it always sets the
				// standard repeat icon again.
				case ONE_TRACK:
					btn.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_repeat_one_black_24dp));
					btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					btn.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					btn.setImageDrawable(getResources().getDrawable(com.dalvitix.dev11.englishaudiobiblenrsv.R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused and its text replaced, so quick taps on shuffle or repeat update one
	 * message instead of queueing several. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created lazily with empty text, since setText supplies the real message before each
			// show.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
