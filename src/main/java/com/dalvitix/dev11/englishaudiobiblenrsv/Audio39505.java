/*
 * Shows a playlist of audio tracks in a RecyclerView, with a toolbar of transport controls, and
 * drives playback through a bound AudioService. The playlist is either built at once from
 * string-array resources or, when it is expandable, loaded or expanded by the
 * Audio39505_PlaylistManager service. That service hands results back through a static current
 * playlist plus local broadcasts, which PlaylistManagerReceiver handles by swapping in the new
 * playlist and syncing it with the audio service. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes all of it, so the service-dependent code only
 * works between those calls. Shuffle and repeat modes are stored in preferences and applied to
 * both the activity's and the service's playlists. A per-track context menu leads to sound setting
 * (through write-settings and storage permission steps), sharing, track info dialogs filled by
 * background tasks, and cache download actions.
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

import java.io.File;
import java.io.IOException;

public class Audio39505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isAdEnabled asks it
	 * about the key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	private int controlsBackgroundColor;
	private String statusText;
	/**
	 * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy, so it is
	 * null until the first connection; nearly every caller checks it before use.
	 * onServiceDisconnected does not clear it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true only in cacheConnection.onServiceConnected and reset after unbinding in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the started state.
	 */
	private Audio39505.CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
    /**
     * This field and the six trackInfo strings below hold the contents of the track info dialog;
     * showTrackInfo fills them and the instance bundle carries them across recreation so dialog 2
     * can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means the progress dialog 3 is or was up. It is
     * saved as a parcelable so a recreated activity restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;
	/**
	 * Background metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned null; hasTrackInfoChanged compares
	 * against it so the same stream is not fetched again. It is written from the task callback.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expansion by the playlist manager; it also decides
	 * whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	private boolean startAtFirstTrack;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, or when the refresh item is removed;
	 * startRefreshAnimation then falls back to startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred request to show the refresh progress once the menu exists; onCreateOptionsMenu
	 * honours it, and it survives recreation through the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists get one.
	 */
	private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; both of its dismiss paths clear it, and onPrepareDialog refuses
     * to fill the dialog when it is false.
     */
    boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataLoader cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Only used as the fallback label for share text through AudioLabels; it stays at -1 in this
	 * class.
	 */
	int selectedTrack = -1;
	/**
	 * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which track a permission flow is for, across the rationale dialog, the system
	 * settings screen and the permission callback; -1 means no flow is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused.
	 */
	private Toast toast = null;
	/**
	 * Starting value for accentColor and inactiveColor; applyToolbarColors replaces it only when a
	 * toolbar theme resolves.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set on connection, while bindRequested is set as soon as bindService is
	 * called, so onStart does not bind twice before the connection arrives; onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Context menu options.
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * shareEnabled gates the Share entry (group 4) of the track context menu, while
	 * shareOptionEnabled gates the Share action in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Phase of the blink cycle, flipped by the blinker runnable on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; task
	 * callbacks use it to touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; whichever of updateAdapter
	 * and onServiceConnected first has both a playlist and a service consumes it, then resets it
	 * to -1 so it plays at most once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Lowercases the base name and appends a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		String baseName = "Audio";
		return baseName.toLowerCase() + "_event";
	}


	@Override
	protected final boolean isAdEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// Class names come from the string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39505_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Inflates the controls stub, wires the buttons and list, restores saved state, and then
	 * decides how the playlist is obtained: from the manager when it is busy or the tracks are
	 * expandable, or built directly from resources otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39505_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if ( vs != null ) {
			vs.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID) the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			vs.setInflatedId(-1);
			if ( vs.inflate() == null )
				vs.setVisibility(View.GONE);
		}
		
		// Set click listeners on some controls in the toolbar.
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if ( ib != null )
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.next);
		if ( ib != null )
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( ib != null )
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( ib != null )
			ib.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list size does not change with item contents, which lets RecyclerView skip full
		// relayouts on item updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Restore the Activity's state, if any.
		boolean isShowingTrackInfo = false;
		// Everything read here was written by onSaveInstanceState; on a fresh launch these fields
		// keep their defaults.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as showing track info, so the load below is asked for a
			// maximum age of zero, as it is when the dialog itself was open.
			if ( pendingItem != null )
				isShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Writing through setTrackTitle puts the saved text back into the title view as well
			// as into statusText.
			if ( statusText != null )
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after recreation autoPlayTrackIndex stays
        // -1, so the same track is not auto-played again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startAtFirstTrack = false;
		// If the PlaylistManager service is busy loading or expanding a playlist, just
		// start the refresh animation; otherwise decide whether a playlist has to be loaded.
		if ( Audio39505_PlaylistManager.isLoadingOrExpanding(this) == false ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39505_track_types, R.array.Audio39505_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; this maximum age is passed when no track info dialog
				// was showing or pending, otherwise 0 is passed. The manager answers with
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable tracks are built synchronously from the four resource arrays and
				// shown at once, with no round trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio39505/playlist_342287_214224_39505";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio39505_track_files,
						R.array.Audio39505_track_titles, R.array.Audio39505_track_descriptions,
						R.array.Audio39505_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
			}
		} else {
			// When the manager is already busy, only a fresh launch recomputes these flags; after
			// recreation the restored values are kept. The refresh animation starts only for an
			// expansion, not for a load.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39505_track_types, R.array.Audio39505_track_files);
				needRefreshAction = playlistExpandable;
			}
			if ( Audio39505_PlaylistManager.isExpanding(this) )
				startRefreshAnimation();
		}
		
		// Set up volume controls to work anywhere in the Activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of the initial orientation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			initialRotation = display.getRotation();

		// -1 tells applyToolbarColors to derive the accent colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Despite its name, the parameter is the accent colour for the controls; -1 means take the
	 * text colour of the toolbar theme. inactiveColor is then the theme's secondary text colour
	 * relative to that accent, and is used only for the shuffle and repeat indicators, while the
	 * play, pause, prev, next buttons, the title and both times get the accent.
	 */
	private void applyToolbarColors(int background) {
		if ( background == -1 ) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( theme != 0 )
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
		} else {
			accentColor = background;
		}
		// Starts equal to the accent so that, without a toolbar theme, the indicators match the
		// other controls.
		inactiveColor = accentColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( theme != 0 )
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, theme), accentColor);
		final ImageView play = (ImageView) findViewById(R.id.play);
		if ( play != null ) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if ( pause != null ) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if ( trackTitle != null ) {
			trackTitle.setTextColor(accentColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if ( currentTime != null ) {
			currentTime.setTextColor(accentColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if ( prev != null ) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if ( next != null ) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null ) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null ) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if ( totalTime != null ) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyThemeColors(int background, int toolbar) {
		// -1 leaves the controls background untouched, while the toolbar colour is always passed
		// on.
		if ( background != -1 ) {
			controlsBackgroundColor = background;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if ( controls != null )
				controls.setBackgroundColor(controlsBackgroundColor);
		}
		applyToolbarColors(toolbar);
	}

	/**
	 * Binds the audio service with the START action unless a bind is already bound or pending,
	 * binds the cache service, registers the receivers for service, ringtone and playlist-manager
	 * broadcasts, and finally redraws the controls from whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);

		if ( (serviceBound == false) && (bindRequested == false) ) {
			bindRequested = true;
			Intent initIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
			initIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
			bindService(initIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, and onStop unregisters and nulls it, so every
		// start and stop pair registers it exactly once with the local broadcast manager.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Update the Activity to reflect whatever state the service is in.
		updatePlaybackUi();
    }
	
	/**
	 * Runs only for expandable playlists. If the manager reports EXPANDED, another expansion is
	 * requested and nothing else is done; if it reports SAVED, the saved file is loaded with a
	 * 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdManager.refresh();

			PlaylistStatus status = Audio39505_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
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
	 * Saves the list position and player state on every pause, so a later updateAdapter can scroll
	 * back.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Remember the list position and the playback state.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds both services, unregisters the receivers, and drops the cached title view and
	 * seek bar.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if ( playlistExpandable ) {
			if ( Audio39505_PlaylistManager.isSavingOrExpanding(this) == false )
				savePlaylist();
		}

		// Cancel the synchronization task, if any.
		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if ( serviceBound ) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// With titleView null, updatePlaybackUi rewrites the title from the service on the next
		// start, and updatePlaybackUi looks the seek bar up again.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Cancels any running track info task so its callback does not post dialog work to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		// Clean up.
		if ( pendingTask != null ) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		blinker.stop();
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes every key that onCreate reads back. The scroll offset is taken from the live view
	 * only while dialog 2 is showing; otherwise the last stored trackInfoScrollY is not written.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if ( pendingItem != null )
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && (trackInfoView != null) ) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if ( sv != null ) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Publishes a bare playlist with the path and current modes through the manager's static slot,
	 * then asks the manager to expand the resource tracks and save the result to the JSON file.
	 * The reply is a PLAYLIST_EXPANDED or ERROR broadcast, and either one stops the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39505_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio39505/playlist_342287_214224_39505";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
		Audio39505_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39505_track_files);
		expand.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39505_track_titles);
		expand.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39505_track_descriptions);
		expand.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39505_track_types);
		expand.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39505_playlist.json");
		expand.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshAnimation();
	}

    /**
     * Installs the adapter the first time (this activity serves as all three listeners) or swaps
     * the playlist into it, scrolls back to the saved first visible row, and then decides whether
     * to auto-play.
     */
    private void updateAdapter() {
        if ( recyclerView == null )
            return;
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39505));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(firstVisible);
        }

        // When the service is not connected yet, nothing is played here; onServiceConnected
        // handles autoPlayTrackIndex instead.
        if ( (playlist != null) && (audioService != null) ) {
            if ( autoPlayTrackIndex >= 0 ) {
                // Example: with autoPlayTrackIndex 3 and the service paused on another playlist,
                // track 3 starts; paused on this same playlist, nothing starts, but the index is
                // still cleared.
                boolean isCurrentSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only start playback when nothing is playing, or when another playlist is paused.
                if ( audioService.isStopped() || ((audioService.isPaused() != false) && (isCurrentSame == false)) ) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if ( startAtFirstTrack == false )
                    return;
                boolean isCurrentSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || ((audioService.isPaused() != false) && (isCurrentSame == false)) ) {
                    playTrack(0);
                }
            }
            startAtFirstTrack = false;
        }
    }

	@Override
    public final void onTrackClick(int index) {
        if ( index < 0 )
            return;

        playTrack(index);

		// Analytics
		getEventName();
		getString(R.string.Audio39505_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39505");
    }

    /**
     * Marks the track current, hands this playlist to the service with a zero start position and
     * auto-resume off, and sends the play action with the track index. Nothing happens unless the
     * adapter has an item at that index and audioService is set.
     */
    private void playTrack(int index) {
        // Make the track active.
        if ( playlist != null )
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ( (item != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached view makes updatePlaybackUi rewrite the title from the service.
            titleView = null; // Force the service state to be reapplied to the title.

            // Bind to the service if necessary.
            if ( serviceBound == false ) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

	
	/**
	 * A named preference file holding the shuffle and repeat modes, separate from the activity's
	 * own getPreferences file that stores the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
    }
	
	/**
	 * Applies the mode to the service, the activity's playlist and the indicator, then stores the
	 * mode's enum name with a synchronous commit so getRepeatMode reads it back at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Apply the mode to the service and update playlist indicators.
		if ( audioService != null )
			audioService.setRepeatMode(mode);
		if ( playlist != null )
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		
		// Update the preference.
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		
		// Show any optional confirmation message.
		if ( (message != null) && (message.length() > 0) )
			showToast(message);
	}
	
	/**
	 * Shuffles the activity's playlist when shuffle is chosen. The service's playlist is shuffled
	 * as well unless hasSameOrder reports that it already matches the activity's order, which
	 * avoids shuffling one order twice; with no activity playlist it is always shuffled.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Apply the mode to both playlists (possibly shuffling them) and update the indicator.
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( currentPlaylist != null ) {
			currentPlaylist.shuffleMode = mode;
			if ( (mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? (currentPlaylist.hasSameOrder(playlist) == false) : true) )
				currentPlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		
		// Update the preference.
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		
		// Show any optional confirmation message.
		if ( (message != null) && (message.length() > 0) )
			showToast(message);
	}
	
	/**
	 * The preference default is OFF, so the fallbacks below run only when no preference file is
	 * available. An unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get repeat mode from preferences.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		// Use default if preference doesn't exist.
		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.repeatMode;
			else
				mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Get play mode from preferences.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		// Use default if preference doesn't exist.
		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION), plus
	 * the playlist's player state and current index, in the activity's private preferences.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstItem == RecyclerView.NO_POSITION )
				firstItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor edit = prefs.edit();
				if ( edit != null ) {
					edit.putInt("listIndex", firstItem);
					if ( playlist != null ) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * Inflates the options menu, forces Share onto the action bar or removes it, and keeps the
	 * refresh item only when needRefreshAction is set, starting a deferred refresh animation if
	 * one was requested before the menu existed.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( shareOptionEnabled ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady )
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
    }

	/**
	 * Checks the radio entries matching the stored modes: any shuffle mode other than SEQUENTIAL
	 * shows as on, and any repeat mode other than ALL_TRACKS or ONE_TRACK shows as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null ) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( item != null )
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if ( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();
                int id;
				switch ( mode ) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
				}
				item = submenu.findItem(id);
				if ( item != null )
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries do not set consumed, so the base class also receives them; the repeat
	 * entries are handed to the base class unchanged when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
        int menuItem = item.getItemId();
		switch ( menuItem ) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			// Analytics
			getEventName();
			getString(R.string.Audio39505_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio39505");
			Analytics.trackEvent("Audio", "Refresh", null);
			consumed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			if ( playlist == null )
				break;
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			consumed = true;
			break;
		case R.id.repeat_mode_all:
			if ( playlist == null )
				break;
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			consumed = true;
			break;
		case R.id.repeat_mode_off:
			if ( playlist == null )
				break;
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			consumed = true;
			break;
		// Prefers the service's now-playing text, plus the uri of a remote item, and falls back to
		// the activity's current item. Example: now playing "Song" from a remote item gives the
		// listening_to text for "Song" followed by a space and the uri.
		case R.id.share: {
			String text = "";
			if ( (audioService != null) && audioService.hasTrack() ) {
				String title = audioService.getNowPlayingText();
				if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) )
					text = getString(R.string.listening_to, title);
				AudioItem item2 = audioService.getCurrentItem();
				if ( (item2 != null) && item2.isRemote() ) {
					if ( text.length() > 0 )
						text += " ";
					text += item2.uri;
				}
			} else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
				text = buildShareText(playlist.getCurrentItem());
			}
			// Last resort when neither source produced text.
			if ( text.length() == 0 )
				text = getString(R.string.listening_to, AudioLabels.getLabel(this, selectedTrack));
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(send);
			consumed = true;
			break;
		}
		case R.id.stop:
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		}
		// Unhandled items go to the base class.
		return consumed ? consumed : super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when the service's playlist is this activity's playlist by isSamePlaylist; the UI
	 * and receivers use it to ignore playback of other playlists.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the track index, which onContextItemSelected reads back. The ringtone entry
	 * needs a phone-capable device.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if ( (playlist != null) && playlist.isValidIndex(trackIndex) ) {
			AudioItem item = playlist.getItem(trackIndex);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( ringtoneEnabled && isPhoneCapable() ) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationSoundEnabled ) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmSoundEnabled ) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareEnabled ) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the track index. Every handled group sets
	 * consumed even when its action is skipped, so the base class only sees unknown groups or the
	 * index -1.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1: // Ringtone
				// Setting a sound first needs write-settings access, then storage permission; both
				// paths end in setAsSound.
				if ( ringtoneEnabled ) {
					if ( canWriteSettings() )
						requestStoragePermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				consumed = true;
				break;
			case 2: // Notification sound
				if ( notificationSoundEnabled ) {
					if ( canWriteSettings() )
						requestStoragePermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				consumed = true;
				break;
			case 3: // Alarm sound
				if ( alarmSoundEnabled ) {
					if ( canWriteSettings() )
						requestStoragePermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				consumed = true;
				break;
			case 4: { // Share
				Intent send = null;
				if ( shareEnabled ) {
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null ) {
							String text = buildShareText(audioItem);
							if ( text.length() == 0 )
								text = getString(R.string.listening_to, AudioLabels.getLabel(this, selectedTrack));
							send = new Intent(Intent.ACTION_SEND);
							send.setType("text/plain");
							send.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( send != null )
						startActivity(send);
				}
				consumed = true;
				break;
			}
			// Only records the item and opens the progress dialog; onPrepareDialog for dialog 3
			// starts the actual fetch.
			case 6: // Track info
				if ( playlist != null ) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if ( item2 != null ) {
						item2.type.isLiveStream();
						pendingItem = item2;
						showDialog(3);
					}
				}
				consumed = true;
				break;
			// Builds a play intent wrapped in a PendingIntent that the cache service fires once
			// the download finishes. It carries the playlist id, the manager's action prefix, the
			// title, and a second PendingIntent that reloads the saved playlist file. Each
			// PendingIntent gets its own IdGenerator request code so the two are not merged with
			// each other or with earlier ones.
			case 11: // Download and play
				if ( playlist != null ) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if ( (item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream() ) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String titleText = item2.title;
						Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
						if ( currentPlaylist != null )
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39505_PlaylistManager.getActionPrefix());
						if ( (titleText != null) && !titleText.isEmpty() )
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", titleText);
						Intent loadIntent = Audio39505_PlaylistManager.createLoadIntent(this, "Audio39505_playlist.json");
						playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if ( pendingIntent != null ) {
							// Calls the bound cache service directly; when it is not bound, the
							// same request goes out as a DOWNLOAD intent with autoplay extras.
							if ( cacheService != null ) {
								cacheService.download(item2.uri, false, true, pendingIntent);
							} else {
								Intent download = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
								download.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
								download.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(download);
							}

							// Analytics
							getEventName();
							getString(R.string.Audio39505_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39505");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				consumed = true;
				break;
			// Same as the previous case without autoplay: the file is only queued.
			case 12: // Queue a download
				if ( playlist != null ) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if ( (item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream() ) {
						if ( cacheService != null ) {
							cacheService.downloadUrl(item2.uri);
						} else {
							Intent queue = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							queue.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
							queue.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
							startService(queue);
						}
					}
				}
				consumed = true;
				break;
			// Needs the bound cache service; there is no intent fallback for cancelling.
			case 13: // Remove from the download queue
				if ( (playlist != null) && (cacheService != null) ) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if ( item2 != null )
						cacheService.cancelDownload(item2.uri);
				}
				consumed = true;
				break;
			// Groups 14 and 15 both play the track.
			case 14:
			case 15: // Play
				playTrack(trackIndex);

				// Analytics
				getEventName();
				getString(R.string.Audio39505_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39505");
				consumed = true;
				break;
			// Pause and stop act only when the service is playing this playlist and the chosen
			// track is the current one.
			case 16: // Pause
				if ( (audioService != null) && (playlist != null) ) {
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				consumed = true;
				break;
			case 17: // Stop
				if ( (audioService != null) && (playlist != null) ) {
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				consumed = true;
				break;
			// For the track the service is on, seeks to 0 and also resets the cached progress; for
			// any other track only the cached progress is reset. The list is redrawn so progress
			// indicators update.
			case 18: // Rewind to the start of the track
				if ( (audioService != null) && (playlist != null) ) {
					boolean needRefresh = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if ( cacheService != null )
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						needRefresh = true;
					} else if ( cacheService != null ) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						needRefresh = true;
					}

					// Update the display.
					if ( needRefresh ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				consumed = true;
				break;
			// Uses the bound cache service when available, otherwise a DELETE intent.
			case 19: // Delete the cached file
				if ( playlist != null ) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if ( item2 != null ) {
						if ( cacheService != null )
							cacheService.deleteCached(item2.uri);
						else {
							Intent delete = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
							startService(delete);
						}
					}
				}
				consumed = true;
				break;
			}
		}

		return consumed ? consumed : super.onContextItemSelected(item);
	}

	/**
	 * Records the pending flow, then either asks for storage permission (through an explanation
	 * dialog when the platform wants a rationale) or, if it is already granted, sets the sound
	 * right away and clears the pending state. The request code is the sound type, which
	 * onRequestPermissionsResult maps back.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					message,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio39505.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								/* fall through */
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					Audio39505.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
				);
			}
		} else {
			switch ( requestCode ) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling the
	 * dialog clears the pending flow like the negative button does.
	 */
	private void showPermissionDialog(String request, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(request)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancel)
			.create();
		dialog.show();
	}

	/**
	 * Uses the stored pendingTrackIndex, not anything in the result. An empty grantResults array,
	 * as for an interrupted request, sets nothing. The pending flow is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
		case 1:
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system screen where the user allows this package to modify settings, with request
	 * code 50; onActivityResult then checks access again and continues with the storage permission
	 * step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						/* fall through */
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Below API 23 (M) this access is granted at install time, so it is reported as available.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

	/**
	 * Called from task callbacks. It clears the pending fetch, then posts to the main thread to
	 * close the progress dialog, fill the fields and show dialog 2. With no metadata or the empty
	 * one, only the title is set and the listener section is empty, which hides it. Example: item
	 * "Radio" with song "Tune" gives "Radio", two line separators, then "Tune".
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata streamInfo) {
        pendingTask = null;
        pendingItem = null;

		if ( handler == null )
			return;
		handler.post(
			new Runnable() {
				public void run() {
					removeDialog(3);

					// Fill in the info dialog.
					if ( (streamInfo == null) || (streamInfo == StreamMetadata.empty()) ) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if ( streamInfo.getSongTitle().length() > 0 )
							trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Five lines: status, current and unique listeners, peak, max and bitrate.
						// A non-zero status reads as online.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
														getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
														getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
														getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
														getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    if ( hasTrackInfoChanged(item.uri) )
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		);
	}

    /**
     * False for a null uri or for the uri that last failed. Example: after a failed fetch of
     * stream X, asking for X again returns false and shows the info without fetching.
     */
    private boolean hasTrackInfoChanged(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

	/**
	 * Dialog 2 is the track info view; both of its dismiss paths clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel aborts the fetch and removes the dialog, so
	 * the next showDialog(3) builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch ( id ) {
		case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
				)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                  .create();
			break;
		case 3: // Getting track info
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if ( pendingTask != null ) {
							pendingTask.cancel(true);
							pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
						}
					}
				}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section shows its heading, divider and text when the value is non-empty
	 * and hides all three otherwise. For dialog 3, the fetch starts here, so a progress dialog
	 * re-shown after recreation restarts it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if ( id == 2 ) {
            // Skips filling when the dialog is being restored but no info is being shown.
            if ( !showingTrackInfo || (trackInfoView == null) )
				return;

            TextView textView = null;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if ( textView != null ) {
                if ( (trackInfoTitle == null) || (trackInfoTitle.length() == 0) ) {
                    textView.setText(getString(R.string.track_has_no_title));
                } else {
                    textView.setText(trackInfoTitle);
                }
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                if ( header != null )
                    header.setVisibility(View.VISIBLE);
                if ( line != null )
                    line.setVisibility(View.VISIBLE);
                if ( textView != null ) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( header != null )
                    header.setVisibility(View.GONE);
                if ( line != null )
                    line.setVisibility(View.GONE);
                if ( textView != null )
                    textView.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                if ( header != null )
                    header.setVisibility(View.VISIBLE);
                if ( line != null )
                    line.setVisibility(View.VISIBLE);
                if ( textView != null ) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( header != null )
                    header.setVisibility(View.GONE);
                if ( line != null )
                    line.setVisibility(View.GONE);
                if ( textView != null )
                    textView.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                if ( header != null )
                    header.setVisibility(View.VISIBLE);
                if ( line != null )
                    line.setVisibility(View.VISIBLE);
                if ( textView != null ) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( header != null )
                    header.setVisibility(View.GONE);
                if ( line != null )
                    line.setVisibility(View.GONE);
                if ( textView != null )
                    textView.setVisibility(View.GONE);
            }

			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
				if ( header != null )
					header.setVisibility(View.VISIBLE);
				if ( line != null )
					line.setVisibility(View.VISIBLE);
				if ( textView != null ) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if ( header != null )
					header.setVisibility(View.GONE);
				if ( line != null )
					line.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                if ( header != null )
                    header.setVisibility(View.VISIBLE);
                if ( line != null )
                    line.setVisibility(View.VISIBLE);
                if ( textView != null ) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the layout is done.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        scrollView.post(
                            new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            } else {
                if ( header != null )
                    header.setVisibility(View.GONE);
                if ( line != null )
                    line.setVisibility(View.GONE);
                if ( textView != null )
                    textView.setVisibility(View.GONE);
            }
		} else if ( id == 3 ) {
			if ( pendingItem != null ) {
				final AudioItem item = pendingItem;
				// Live streams use MetadataFetchTask on the uri, unless that uri failed before, in
				// which case the empty metadata is shown at once.
				if ( item.type.isLiveStream() ) {
					if ( hasTrackInfoChanged(item.uri) ) {
						pendingItem = item;
						TrackInfoTask.Listener callback =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamMetadata streamInfo) {
									// A null result records the uri as bad, so the next request
									// for it skips the network.
									if ( streamInfo != null ) {
									showTrackInfo(item, streamInfo);
									} else {
									lastBadHtml = item.uri;
									pendingTask = null;
									pendingItem = null;
									if ( handler == null )
										return;
									handler.post(
										new Runnable() {
											public void run() {
												removeDialog(3);
												Toast.makeText(Audio39505.this, R.string.error_getting_stream_data, Toast.LENGTH_LONG).show();
											}
										}
									);
									Analytics.trackEvent("Audio", "Show Track Info", "Error (Task failed)");
									}
								}
							};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					// For files and assets the callback ignores the returned metadata and shows
					// only the item's own title and description.
					TrackInfoTask.Listener callback =
						new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata metadata) {
								showTrackInfo(item, null);
							}
						};
					if ( item.isAsset() ) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when non-empty. Example: folder "f"
							// and uri "t.mp3" open the asset "f/t.mp3".
							if ( (folder != null) && ("".equals(folder) == false) ) {
								path = folder + "/" + path;
							}
							// openFd throws IOException for a missing or compressed asset, which
							// takes the error path below.
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if ( handler == null )
								return;
							handler.post(
								new Runnable() {
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio39505.this, R.string.error_getting_local_file_data, Toast.LENGTH_LONG).show();
									}
								}
							);
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// Reached when the dialog is prepared without an item; the dialog is closed and an
				// error shown.
				if ( handler != null ) {
					handler.post(
						new Runnable() {
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio39505.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						}
					);
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
		// flow resumes only if access was granted and a flow is still pending.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				// Resume the process of setting a track.
				if ( (pendingPermissionType != -1) && (pendingTrackIndex != -1) )
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE is treated as
	 * having no telephony.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Needs mounted external storage and a valid index. Live streams are refused, and ringtones
	 * are refused on devices without telephony; otherwise the item, folder and type go to
	 * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type) {
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			AudioItem item = null;
			if ( playlist != null ) {
				if ( playlist.isValidIndex(trackIndex) )
					item = playlist.getItem(trackIndex);
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ( (isPhoneCapable() == false) && (type == RingtoneManager.TYPE_RINGTONE) ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
	 * in this class.
	 */
	private String getSoundTypeName(int type) {
		String s;
		switch ( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	/**
	 * Appends whichever of album, artist and year exist in parentheses, separated by commas.
	 * Example: title "T", album "A", year "1999" gives "T (A, 1999)"; artist "B" alone gives "T
	 * (B)". Remote items get their uri appended; an untitled item uses just the uri. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String s = "";
		if ( item != null ) {
			String title = item.title;
			if ( (title != null) && (title.length() > 0) ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if ( haveAlbum || haveArtist || haveYear ) {
					title += " (";
					if ( haveAlbum ) {
						title += album;
						if ( haveArtist ) {
							title += ", " + artist;
						}
						if ( haveYear ) {
							title += ", " + year;
						}
					} else if ( haveArtist ) {
						title += artist;
						if ( haveYear ) {
							title += ", " + year;
						}
					} else if ( haveYear ) {
						title += year;
					}
					title += ")";
				}
				s = title;
				if ( item.isRemote() ) {
					if ( s.length() > 0 )
						s += " ";
					s += item.uri;
				}
			} else {
				String url = item.uri;
				if ( (url != null) && (url.length() > 0) )
					s = item.uri;
			}
		}
		s = getString(R.string.listening_to, s);
		return s;
	}

	/**
	 * Next and previous go to the service when it plays this playlist; otherwise they only move
	 * the activity's current index and redraw the list. Play hands this playlist to the service
	 * and plays its current index (0 with no playlist). Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if ( view == null )
			return;

		switch ( view.getId() ) {
		case R.id.next:
			if ( isPlaylistPlaying() ) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
            break;
		case R.id.prev:
			if ( isPlaylistPlaying() ) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.play:
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				// Analytics
				getEventName();
				getString(R.string.Audio39505_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39505");
			}
			break;
		case R.id.pause:
			if ( audioService != null ) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode mode = getPlaylistMode();
			if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch ( repeatMode ) {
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

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets the flag that
	 * onCreateOptionsMenu checks.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call. When the service plays this playlist, it copies
	 * the duration, position, title and play state, schedules progressUpdater one second ahead
	 * while playing, and lets user drags seek. Otherwise every control is reset to its idle state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( (audioService != null) && isPlaylistPlaying() ) {
				seekBar.setEnabled(true);

				// Set the seekbar, the current time, and the total time to reflect whatever
				// the service is currently doing.
				if ( audioService.hasTrack() ) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view is not cached yet, no text is set,
					// or it shows no_track, so an error message set by the receiver is not
					// overwritten.
					if ( (titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)) )
						setTrackTitle(audioService.getNowPlayingText());
					int currentTime = audioService.getPosition();
					// Position and duration use -1 for unknown; both are shown as "0:00" then.
					if ( currentTime != -1 ) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if ( totalTime != -1 ) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				
				// Make sure the player updates the current time whenever the seek bar position
				// changes.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						public void onStartTrackingTouch(SeekBar bar) {
						}
						// Only user drags act; the service seeks only while it plays this
						// playlist, but the time label follows the drag either way.
						public void onProgressChanged(SeekBar bar, int progress, boolean manual) {
							if ( manual && (audioService != null) ) {
								if ( isPlaylistPlaying() )
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
						public void onStopTrackingTouch(SeekBar bar) {
						}
					}
				);
				
				// Update the play/pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The maximum age in milliseconds is passed to the manager as an extra with the file name.
	 */
	private void loadPlaylist(long maxAge) {
		Intent load = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.action.LOAD", null, this, Audio39505_PlaylistManager.class);
		load.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39505_playlist.json");
		load.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * The playlist must be published in the manager's static slot before the SAVE intent is sent,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.action.SAVE", null, this, Audio39505_PlaylistManager.class);
		save.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39505_playlist.json");
		Audio39505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Exactly one of play and pause is visible, and pause only while the service is playing this
	 * activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean reallyPlaying = isPlaying && isPlaylistPlaying();
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null ) {
			if ( reallyPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null ) {
			if ( reallyPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * SHUFFLE only recolours the existing icon with the accent; the other modes reset the icon and
	 * use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null ) {
			switch ( shuffleMode ) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS both end with the accent
	 * colour, and OFF uses the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null ) {
			switch ( repeatMode ) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int accent = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(accent);
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reusing the one Toast lets a new message replace the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String message) {
		// Reuse a single Toast so that repeated messages replace each other.
		if ( (message != null) && (message.length() > 0) ) {
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The time and title views are looked up lazily and cached; onStop clears only the title view.
	 */
	private void setTotalTime(String time) {
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if ( totalTimeView != null )
			totalTimeView.setText(time);
	}
	
	private void setCurrentTime(String time) {
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if ( currentTimeView != null )
			currentTimeView.setText(time);
	}
	
	private void setTrackTitle(String message) {
		// statusText is recorded even when the view is missing, so it is still saved in
		// onSaveInstanceState.
		statusText = message;
		if ( titleView == null )
			titleView = (TextView) findViewById(R.id.track_title);
		if ( titleView != null )
			titleView.setText(message);
	}

	private void stopBlinking() {
		// Stops the blinker and makes the time visible again, since the blinker may have left it
		// invisible.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the given playlist to the service, carrying over the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Calls Playlist.checkState first. When the service's playlist differs from this
		// activity's by isEqualTo, the new one is only handed over if isSamePlaylist says it is
		// the same list. The service's current track is then found in the new list by the item
		// itself, then by uri, and made current. Example: service on item X at index 4 whose slot
		// no longer holds X, with X now at index 6 in the new list, gives index 6. The service's
		// state is always copied when it had a playlist.
		if ( (audioService != null) && (newPlaylist != null) ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.checkState();
				if ( !servicePlaylist.isEqualTo(playlist) ) {
					if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
						return;
					int index = servicePlaylist.getCurrentIndex();
					if ( (index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if ( serviceItem != null ) {
							index = newPlaylist.indexOf(serviceItem);
							if ( index == -1 )
								index = newPlaylist.indexOfUri(serviceItem.uri);
						} else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * On connection it reflects the service state, starts blinking if this playlist is paused,
	 * then either adopts the service's playlist when it is the same one or gives the service this
	 * playlist when the service has none or an empty one. Finally it applies any pending
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Reflect the service state in the Activity.
			updatePlaybackUi();

			if ( (audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
				if ( blinker != null )
					blinker.start();
			}

			// Use the service's playlist if it matches this one; otherwise give the service
			// this Activity's playlist.
			if ( (playlist != null) && (audioService != null) ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is non-empty but different is left alone, so playback of
				// another activity's list is not replaced on connect.
				if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) ) {
					if ( playlist.isSamePlaylist(servicePlaylist) ) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				if ( autoPlayTrackIndex >= 0 ) {
					if ( audioService.isStopped() || ((audioService.isPaused() != false) && (playlist.isSamePlaylist(audioService.getPlaylist()) == false)) ) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					startAtFirstTrack = false;
				} else if ( startAtFirstTrack ) {
					playTrack(0);
					startAtFirstTrack = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag changes; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection it calls mergeAndDelete for "audio_cache.dat", then selects this activity's
	 * own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.setCurrentFile("Audio39505_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};
	
	/**
	 * Flips the current-time label between visible and invisible on each tick; it is started while
	 * this playlist is paused and stopped by stopBlinking and onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	/**
	 * Copies the service position into the seek bar and label, then reschedules itself every 1000
	 * ms while the service is playing; once playback stops, it stops too. A position of -1 is
	 * shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if ((audioService != null) && (seekBar == null))
				return;
			int currentPos;
			if (audioService != null) {
				currentPos = audioService.getPosition();
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.format(currentPos));
				} else {
					seekBar.setProgress(currentPos);
					setCurrentTime("0:00");
				}

				// Keep updating while the service is playing.
				if ( audioService.isPlaying() )
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * LOADED and EXPANDED both swap in the manager's current playlist, keep the stored repeat and
	 * shuffle modes, sync it with the service and redraw. LOADED also saves the list and reapplies
	 * the playback state; EXPANDED stops the refresh animation. NOT_LOADED falls back to
	 * expanding, and ERROR stops the animation only for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean isCurrentPlaylist = false;
                if ( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Taken before the playlist field is replaced; afterwards the comparison would
                    // be against the new list. A service with no playlist counts as current.
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // Read before the swap so the new list keeps the user's modes, not those stored
                // with it.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                Playlist newPlaylist = Audio39505_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new list.
                    savePlaylist();

                    // isCurrentPlaylist can only be true when audioService was set.
                    if ( isCurrentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Reflect any service state in the UI.
                    updatePlaybackUi();
                    if ( (audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        if ( blinker != null )
                            blinker.start();
                    }
                }
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// The playlist file couldn't be read, so expand the playlist instead.
				expandPlaylist();
			} else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean isCurrentPlaylist = false;
                if ( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

				Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();
				Playlist newPlaylist = Audio39505_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if ( isCurrentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
					}
				}

				// Restore the refresh icon to its normal appearance.
				stopRefreshAnimation();
			} else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Nothing to do.
			} else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39505.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if ( status != null ) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch ( playlistStatus ) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Re-enable the Refresh button.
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
			if ( !"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action) )
				"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Drops every broadcast unless the service is playing this activity's playlist. On a state
	 * change it updates buttons, times, blinking and title, then redraws the list; position
	 * changes move the seek bar, and error messages replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// Ignore messages when the service isn't using this Activity's playlist.
			if (isPlaylistPlaying() == false)
				return;

			if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action) ) {
				// Update the Activity's display.
				String stateText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch ( state ) {
				// While preparing, the pause button already shows and the time restarts at zero.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				// The seek bar may have been cleared by onStop, so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						setTrackTitle("");
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, any other text
				// clears the title unless it already reads no_track.
				if ( (nowPlaying == null) || (nowPlaying.length() == 0) ) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// While the service is stopped, clear the title unless it already shows "no track".
					boolean isStopped = audioService != null ? audioService.getState() == AudioService.PlaybackState.Stopped : false;
					if ( isStopped && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false) )
						nowPlaying = "";
				}
                setTrackTitle(nowPlaying);
			} else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action) ) {
				// Nothing to do.
			} else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action) ) {
				String error = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				if ( error != null ) {
					setTrackTitle(error);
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
     * In the background, brings the cache service's records in line with the playlist and the
     * service. For each cached item it unpins missing pinned files, marks DOWNLOADED files pinned
     * or resets them to NONE, re-queues QUEUED downloads when auto download is on, and resets
     * PLAYING or STREAMING to STOPPED unless the item is the current track. The current track is
     * then marked STREAMING, PLAYING or PAUSED. It returns whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio39505 activity;

		@Override
		protected Object doInBackground(Object... parms) {
			boolean update = false;
			
			if ( (activity.playlist != null) && (activity.cacheService != null) ) {
				boolean deleteOrphanedFiles = CacheSettings.isCacheEnabled();
				boolean addQueuedFiles = CacheSettings.isAutoDownloadEnabled();
				if ( activity.audioService != null ) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
					// AudioItem.empty() is used in place of the service's item when another
					// playlist is playing, so no item of this list is treated as the current
					// track.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for ( int i = 0; i < count; ++i ) {
						// Checked per item so the cancel(true) in onStop ends the loop early.
						if ( isCancelled() )
							break;
						AudioItem item = activity.playlist.getItem(i);
						if ( item == null )
							continue;
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);

						// Synchronize one item.
						if ( activity.cacheService.containsItem(uri) ) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if ( cacheItem.cached ) {
								// This is a pinned file.  If the file doesn't exist, unpin it.
								boolean fileExists = (deleteOrphanedFiles != false) &&
													 (activity.cacheService != null) &&
													 (cacheItem.fileName != null) &&
													 (cacheItem.fileName.length() > 0) &&
													 (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
								if ( fileExists == false ) {
									activity.cacheService.setSaved(uri, false);
									update = true;
								}
							} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								// This is a downloaded file.  If the file doesn't exist, update its state.
								boolean fileExists = (deleteOrphanedFiles != false) &&
										 (activity.cacheService != null) &&
										 (cacheItem.fileName != null) &&
										 (cacheItem.fileName.length() > 0) &&
										 (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
								if ( fileExists ) {
									activity.cacheService.setSaved(uri, true);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								update = true;
							}

							// Re-enqueue download requests, if wanted.
							CacheItem.CacheState state = cacheItem.state;
							if ( addQueuedFiles && (state == CacheItem.CacheState.QUEUED) ) {
								if ( (item.isDownloadable() != false) && (item.type.isLiveStream() == false) )
									activity.cacheService.downloadUrl(item.uri);
							} else if ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) ) {
								if ( (isCurrentPlaylist == false) || (isCurrentTrack == false) ) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
						}

						// Mark the track the service is currently using.
						if ( isCurrentPlaylist && isCurrentTrack ) {
							if ( activity.audioService.isPlaying() ) {
								if ( activity.audioService.isStreaming() ) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								update = true;
							} else if ( activity.audioService.isPaused() ) {
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								update = true;
							}
						}
					}
				} else {
					// With no audio service, only the file checks run; queued downloads and
					// playing states are left alone.
					int count = activity.playlist.size();
					for ( int i = 0; i < count; ++i ) {
						if ( isCancelled() == true )
							break;
						AudioItem item = activity.playlist.getItem(i);
						if ( item == null )
							continue;
						String uri = item.uri;

						// Synchronize one item.
						if ( activity.cacheService.containsItem(uri) == false )
							continue;
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if ( cacheItem.cached ) {
							// This is a pinned file.  If the file doesn't exist, unpin it.
							boolean fileExists = (deleteOrphanedFiles != false) &&
												 (activity.cacheService != null) &&
												 (cacheItem.fileName != null) &&
												 (cacheItem.fileName.length() > 0) &&
												 (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
							if ( fileExists == false ) {
								activity.cacheService.setSaved(uri, false);
								update = true;
							}
						} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
							// This is a downloaded file.  If the file doesn't exist, update its state.
							boolean fileExists = (deleteOrphanedFiles != false) &&
									 (activity.cacheService != null) &&
									 (cacheItem.fileName != null) &&
									 (cacheItem.fileName.length() > 0) &&
									 (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
							if ( fileExists ) {
								activity.cacheService.setSaved(uri, true);
							} else {
								activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							update = true;
						}
					}
				}
			} else if ( activity.playlist != null ) {
                AudioCacheService source = activity.cacheService;
			}
			
			// Return an indication of whether or not the adapter needs refreshing.
			return new Boolean(update);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean doUpdate = (Boolean) result;
			// Skips the redraw when the task was cancelled or nothing changed.
			if ( (isCancelled() == false) && doUpdate && (activity.recyclerView != null) ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
