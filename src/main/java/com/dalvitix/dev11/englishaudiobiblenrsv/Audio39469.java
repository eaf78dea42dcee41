/*
 * Shows a fixed audio playlist with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService, a bound AudioCacheService and a playlist manager service
 * that answers through local broadcasts. onCreate either builds the playlist directly from
 * resource arrays or asks the manager to load or expand it. onStart binds the services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so service references and
 * receivers are live only between those two calls. The playlist field is the shared state: manager
 * broadcasts replace it, attachPlaylistToService and onServiceConnected reconcile it with the
 * player's list, and the buttons, menus and dialogs read it. Shuffle and repeat modes live in
 * shared preferences and are copied onto each playlist as it arrives.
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
 * Serves as the click listener for its own transport buttons and as both track listeners for the
 * playlist adapter, which receives this activity in all three constructor slots.
 */
public class Audio39469
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.TrackClickListener
{
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio39469_activity_title);
	}

	@Override
	protected final boolean isAdEnabled()
	{
		return audioHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * The empty body replaces the inherited hook without calling super, so nothing extra runs when
	 * the user leaves through Home.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: the controls must be inflated before the buttons are looked up, and the
	 * recycler must exist before refreshPlaylistAdapter runs in the non-expandable branch below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity's title
		setActivityTitle(R.string.Audio39469_activity_title);

		// Inflate the music controls
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is found only on the first inflation; once inflated it leaves the view tree, so
		// a null here just skips inflation.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// Clearing the inflated id to -1 (View.NO_ID) lets the inflated root keep the id from
			// its own layout, which applyThemeColors later finds by R.id.music_controls.
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// on every state change; the null checks let a layout without them still work.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Set the button click listeners
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		final ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);
		final ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		// Set up the playlist view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler is used without a null check here and in playTrack and several receivers,
		// so the layout must provide R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore activity state
		boolean gettingTrackInfo = false;
		// Keys read here mirror those written in onSaveInstanceState; a saved pendingItem means a
		// track info lookup was still running, and that choice shortens the playlist load age
		// below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title text is restored before any service binds, so the controls show the last
			// known title until updateControls replaces it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the starting sound index, if specified
		final Intent intent = getIntent();
		// The autoplay index is taken only on a fresh launch; after recreation it stays -1, so a
		// rotation does not restart the requested track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only refreshPlaylistAdapter and onServiceConnected read this flag to decide whether to
		// start track 0.
		pendingPlaylistRefresh = false;

		// Load the playlist
		if (!Audio39469_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Runs only when the manager is idle; if it is already loading or expanding, its
			// pending broadcast will deliver the playlist instead.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio39469_track_types,
				R.array.Audio39469_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age passed to the manager is 0 while a track info dialog is shown or
				// pending, and 86400000 ms (24 × 60 × 60 × 1000, one day) otherwise.
				loadPlaylist(showingTrackInfo || gettingTrackInfo
					? 0
					: 86400000L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays with the saved shuffle and repeat modes, so no manager round trip or
				// refresh menu item is needed.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio39469/playlist_342287_214224_39469";
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
					R.array.Audio39469_track_files,
					R.array.Audio39469_track_titles,
					R.array.Audio39469_track_descriptions,
					R.array.Audio39469_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh launch while the manager is busy, expandability is still computed so the
			// menu knows whether to offer refresh; after recreation the restored flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39469_track_types,
					R.array.Audio39469_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Expansion started by an earlier instance is still running, so the refresh spinner is
			// restarted; if the menu does not exist yet the start is deferred through
			// startProgressWhenReady.
			if (Audio39469_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Media Volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		// Get the display orientation
		final WindowManager windowManager = (WindowManager)getSystemService(
			Context.WINDOW_SERVICE);
		// getDefaultDisplay can return null, in which case displayRotation keeps its initial -1.
		final Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// Passing -1 makes applyToolbarColors take the text colors from the toolbar theme instead
		// of an explicit color.
		applyToolbarColors(-1);
	}

	//******************************************************************************************************************

	private void applyToolbarColors(int color)
	{
		// Color -1 is a sentinel for "use the theme"; if the theme attribute resolves to 0,
		// primaryColor keeps its previous value, which starts at the field's initial value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
		}
		else
			primaryColor = color;

		// The secondary color starts equal to the primary one and is replaced only when the
		// toolbar theme can be resolved, so the shuffle and repeat indicators always have a tint.
		secondaryColor = primaryColor;
		final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeResId), primaryColor);

		// Set the primary colors
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryColor);
		final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Set the secondary colors
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(primaryColor);
	}

	/**
	 * An action bar color of -1 leaves the music controls background untouched; the status bar
	 * color is passed on as the primary text color, and -1 there falls back to the theme.
	 */
	@Override
	protected final void applyThemeColors(int actionBarColor, int statusBarColor)
	{
		if (actionBarColor != -1)
		{
			musicControlsColor = actionBarColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(musicControlsColor);
		}
		applyToolbarColors(statusBarColor);
	}

	/**
	 * Builds the lowercase event name "audio_event" from the activity type.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	//******************************************************************************************************************

	@Override
	protected void onStart()
	{
		// Binding and receiver registration are guarded by flags and null checks, so repeated
		// onStart calls without a matching onStop do not bind or register twice.
		super.onStart();

		// The player type is re-read from preferences on each start, so changes made elsewhere
		// apply when the activity becomes visible again.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the service if needed, and register for broadcasts
		if (!serviceBound && !bindingService) {
			// bindingService marks a bind request still awaiting onServiceConnected, which
			// prevents a second bindService before serviceBound becomes true; onStop clears both
			// flags.
			bindingService = true;
			final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
				null, this, AudioService.class)
				.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// audioCacheBound turns true only in cacheConnection.onServiceConnected, so it gates the
		// cache bind independently of the player bind.
		if (!audioCacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver field is nulled in onStop after unregistering, which is what lets the next
		// onStart register a fresh instance.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// At this point audioService is usually still null, so the controls show the idle state
		// until onServiceConnected calls updateControls again.
		updateControls();
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status re-runs expansion and
	 * a SAVED status reloads the file if it is under a day old; other statuses do nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reload the playlist if needed
		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status =
				Audio39469_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				openExpandedPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
	 * The list position and player state are saved on every pause so refreshPlaylistAdapter can
	 * scroll back to the same row later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		// configChanging is set only in onRetainCustomNonConfigurationInstance, and this reset
		// clears it on the next pause.
		configChanging = false;
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	/**
	 * Everything bound or registered in onStart is released here, and the playlist is saved first
	 * while the manager is idle.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist to a file, if needed
		if (playlistExpandable)
		{
			// Saving is skipped while the manager is already saving or expanding; the expansion
			// path saves on its own because SAVE_AFTER_EXPANDING is requested.
			if (!Audio39469_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistToFile();
		}

		// Cancel the cache update and unbind from the player service, if bound
		if (cacheTask != null)
		{
			// cancel(true) makes CacheUpdateTask stop between items, because its loops check
			// isCancelled on every iteration.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Clearing bindingService together with serviceBound lets the next onStart issue a new
		// bind.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingService = false;
		}
		if (audioCacheBound)
			unbindService(cacheConnection);
		// The cache flag is reset even when the bind never completed, so onStart will request a
		// new bind.
		audioCacheBound = false;

		// Clear cached views and unregister for intents
		trackTitleView = null;
		// The cached title view and seek bar are dropped so stale views are not updated after
		// stop; POSITION_CHANGED broadcasts are ignored while seekBar is null.
		seekBar = null;
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Collapses the refresh spinner and clears any deferred start, so a later menu creation
		// does not restart it.
		stopRefreshAnimation();
	}

	/**
	 * onSaveInstanceState has already run by the time onDestroy is called, so clearing pendingItem
	 * here does not remove it from the saved bundle.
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

		// Stopping the blinker keeps its timer from firing on views of a destroyed activity.
		titleBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Everything needed to reopen the track info dialogs and the refresh state after recreation is
	 * written here and read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save the pending track info request
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save state
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no value is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	//******************************************************************************************************************

	private void openExpandedPlaylist()
	{
		// Expand the playlist file
		final Intent intent = new Intent(
			"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio39469_PlaylistManager.class);
		// The manager is given a playlist built from an expander without tracks, carrying only the
		// path and the saved modes; it then expands the tracks from the resource ids put on the
		// intent.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio39469/playlist_342287_214224_39469";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The playlist is published to the manager's static slot before the service is started,
		// because the manager reads it while handling EXPAND.
		Audio39469_PlaylistManager.setCurrentPlaylist(expander.build());
		intent
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39469_track_files)
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39469_track_titles)
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39469_track_descriptions)
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39469_track_types)
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39469_playlist.json")
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both paths in
		// PlaylistManagerReceiver stop the spinner started here.
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter()
	{
		// Create or refresh the playlist adapter
		if (recyclerView == null)
			return;
		// The adapter is created once; later calls only swap in the new playlist so the recycler
		// keeps its scroll state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio39469));
		}
		else
		{
			final PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the correct position
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// listIndex is written by savePlaylistState with the first fully visible row,
			// defaulting to 0 when nothing was saved.
			final int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Autoplay stuff
		if (playlist == null)
			return;
		if (audioService == null)
			return;
		// Autoplay needs both a playlist and a connected service; otherwise the request stays
		// pending and onServiceConnected handles it.
		if (autoPlayTrack >= 0)
		{
			final Playlist audioPlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
			// A track is started only when the player is stopped, or paused on a different
			// playlist; a player paused on this same playlist keeps its track and position.
			if (audioService.isStopped() ||
				(audioService.isPaused() && (!samePlaylist)))
			{
				playTrack(autoPlayTrack);
			}
			// The request is consumed whether or not it played; for example autoPlayTrack 3 with
			// the player paused on this list plays nothing and becomes -1.
			autoPlayTrack = -1;
		}
		else if (pendingPlaylistRefresh)
		{
			final Playlist audioPlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
			if (audioService.isStopped() ||
				(audioService.isPaused() && (!samePlaylist)))
			{
				playTrack(0);
			}
		}
		else
			return;
		// Reached only when one of the two autoplay branches ran; the plain else above returns
		// first.
		pendingPlaylistRefresh = false;
	}

	// Plays the track clicked
	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio39469_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39469");
	}

	//******************************************************************************************************************

	// Plays the track at the specified index in the playlist
	private void playTrack(int index)
	{
		// The activity's current index is set before the adapter check, so it changes even when
		// the row has no item and nothing is played.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Attempt to get the selected item
		final PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem selectedItem = adapter != null
			? (AudioItem)adapter.getItem(index)
			: null;
		// A null adapter or missing row ends here with nothing sent to the service.
		if (selectedItem == null)
			return;

		// Set the playlist to the given index and play it
		if (audioService != null)
		{
			// The service gets this playlist, a start position of 0 and no auto resume, so the
			// chosen track plays from its beginning.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(
				audioService.getPlayAction(), null, this,
				audioService.getClass())
				.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
			// startService keeps the player running independently of the binding; TRACK_INDEX
			// tells it which track to play.
			startService(intent);
			// Clearing the cached title view makes updateControls treat the title as unset and
			// copy the service's now-playing text.
			trackTitleView = null;
			// After onServiceDisconnected audioService can still be set while serviceBound is
			// false, so the same intent is used to bind again.
			if (!serviceBound)
			{
				bindingService = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	//******************************************************************************************************************

	// Audio service receiver
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless the service is playing this activity's playlist, so
		 * another list's player does not drive these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlaylistActive())
				return;
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				intent.getIntExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum constant name and is converted back with valueOf.
				final AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				// On stop the seek bar and time reset to zero, the play button shows, and the
				// title is cleared unless it already shows the no-track text.
				case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						if ((statusText != null) && (!statusText.equals(
							getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
					}
					break;
				// While preparing, the pause button already shows and the title comes from the
				// service, before any position is known.
				case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					break;
				// updateControls sets the seek bar range and starts the one-second progress
				// updater.
				case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
					}
					break;
				// Only the paused state starts the blinker; the other states stop it through
				// startTitleBlink.
				case Paused:
					{
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
					}
					break;
				}
				// Every state change redraws the rows so the adapter can show which track is
				// playing.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(
				action))
			{
				// The seek bar is null between onStop and the next updateControls, and updates
				// arriving then are dropped.
				if (seekBar == null)
					return;
				final int position = intent.getIntExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no-track message; when the player is
				// stopped while a real title shows, the title is blanked instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if ((audioService != null) &&
					(audioService.getState() ==
						AudioService.PlaybackState.Stopped) &&
					(statusText != null) &&
					(!statusText.equals(getString(R.string.no_track))))
				{
					nowPlayingText = ""; // Clear the text if playback stopped
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title, and a missing message leaves the title
				// unchanged.
				final String statusMessage = intent.getStringExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				if (statusMessage != null)
					setTrackTitle(statusMessage);
			}
		}
	}

	// Cache service receiver
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Sound ringtone receiver
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	// Playlist manager receiver
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * Each branch corresponds to one of the five actions registered in onStart, and all answer
		 * requests sent by loadPlaylist, savePlaylistToFile or openExpandedPlaylist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Copy playlist settings to current playlists
				boolean cloned = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));
				// The cloned flag above is computed before playlist is replaced, so it compares
				// the service's list with the old playlist; the modes come from preferences
				// because the loaded file may carry others.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// Update the playlist
				Playlist loadedPlaylist = Audio39469_PlaylistManager.
					getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The saved modes overwrite those stored in the loaded playlist, so
					// preferences always win over the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// The service is reconciled first so the new list keeps the service's current
					// track and state before the adapter redraws.
					attachPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleButton(getPlaylistMode());
					updateRepeatButton(getRepeatMode());
					// The loaded playlist, now carrying the current modes and player state, is
					// written back to the file.
					savePlaylistToFile();
					// When the service had no list or had the old one, it is pointed at the new
					// object too, so both refer to the same playlist.
					if (cloned)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// A paused player restarts the time blinker that updateControls just stopped.
					if ((audioService != null) &&
						(isPlaylistActive()) &&
						(audioService.getState() ==
							AudioService.PlaybackState.Paused))
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				openExpandedPlaylist();
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Copy playlist settings to current playlists
				boolean cloned = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// Update the playlist
				Playlist expandedPlaylist = Audio39469_PlaylistManager.
					getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					// Expansion follows the same steps as loading, except that the file is not
					// saved here because the expand request asked the manager to save.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					attachPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleButton(getPlaylistMode());
					updateRepeatButton(getRepeatMode());
					if (cloned)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no playlist arrived, so a failed expansion does not
				// leave it running.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusName = intent.getStringExtra(
					"com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (statusName == null)
					return;
				// Only ERROR_EXPANDING needs handling, because only expansion starts the spinner.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status)
				{
				case ERROR_LOADING:
					break;
				case ERROR_SAVING:
					break;
				case ERROR_EXPANDING:
					stopRefreshAnimation();
					break;
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the current track and playback state
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Either argument null ends the call with the service left unchanged.
		if ((audioService == null) || (newPlaylist == null))
			return;
		// A service with no list simply takes the new one; the reconciliation below runs only when
		// it already has one.
		final Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
		{
			Playlist.checkState();
			// Callers set the playlist field to newPlaylist before calling, so this asks whether
			// the service's list already equals the new one; if it does, the index is left as it
			// is.
			if (!currentPlaylist.isEqualTo(playlist))
			{
				// A service playing a different playlist is left alone and receives nothing.
				if (!currentPlaylist.isSamePlaylist(newPlaylist))
					return;
				// The service's own index is kept when it still points at the item the service is
				// playing.
				int newIndex = currentPlaylist.getCurrentIndex();
				// Otherwise the current item is searched for in the new list, first as an item and
				// then by URI; for example, an item that moved from row 5 to row 7 yields index 7.
				if ((newIndex == -1) ||
					(!AudioItem.areSame(
						currentPlaylist.getItem(newIndex),
						audioService.getCurrentItem())))
				{
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						newIndex = newPlaylist.indexOf(currentItem);
						if (newIndex == -1)
							newIndex = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						newIndex = -1;
				}
				// An index of -1 or one out of range leaves the new playlist's index unchanged.
				if (newPlaylist.isValidIndex(newIndex))
					newPlaylist.setCurrentIndex(newIndex);
			}
			// Copying the player state keeps savePlaylistState and the rows in step with what the
			// service is doing.
			newPlaylist.playerState = audioService.getState();
		}
		// The start position of 0 makes the service start from the beginning when this list next
		// plays.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	// Listen for service connection changes
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs once the bind started in onStart or playTrack completes, and is where the
		// activity's and service's playlists are reconciled.
		@Override
		public final void onServiceConnected(ComponentName name,
			IBinder service)
		{
			// The service is obtained from the binder's serviceRef; a null result skips every step
			// guarded by audioService below.
			audioService = (AudioService)((ServiceBinder)service).serviceRef
				.get();
			serviceBound = true;

			// Controls are refreshed before the playlist handover, so the idle or active state
			// reflects the service's current list.
			updateControls();
			if ((audioService != null) &&
				(isPlaylistActive()) &&
				(audioService.getState() ==
					AudioService.PlaybackState.Paused))
			{
				if (titleBlinker != null)
					titleBlinker.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				final Playlist audioPlaylist = audioService.getPlaylist();
				// If the service already has a non-empty list that is the same playlist, the
				// activity adopts the service's object, so both share one index and state.
				if ((audioPlaylist != null) &&
					(audioPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// A service with no list or an empty one receives the activity's playlist
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// After binding, the requested track plays, as in refreshPlaylistAdapter, only on
				// a stopped service or one paused on another list.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
						(audioService.isPaused() && (!playlist.isSamePlaylist(audioService.getPlaylist()))))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				}
				else if (pendingPlaylistRefresh)
				{
					// Unlike the autoplay branch, a pending refresh plays track 0 without checking
					// the player's state.
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			updateShuffleButton(getPlaylistMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference, and playTrack uses
			// that to rebind.
			serviceBound = false;
		}
	};
	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player, off
	 * the UI thread; it reads everything through its activity field, which must be set before
	 * execute.
	 */
	final class CacheUpdateTask
		extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] objArr)
		{
			boolean dataChanged = false;
			final Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				// Get the cache settings
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean overrideMaxDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Get the playlists and currently playing item
					boolean samePlaylist = playlist.isSamePlaylist(
						activity.audioService.getPlaylist());
					// For another playlist, the empty item stands in as the current item, so
					// matchesCurrent is expected not to match any row.
					AudioItem currentItem = samePlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					// Check all items for updates
					int count = playlist.size();
					// The cancellation check on every iteration lets cancel(true) in onStop stop
					// the scan between items.
					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						// Skip invalid items
						final AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						final String fromUri = item.uri;

						// Check if the item is the current item
						boolean matchesCurrent = item.isSameAs(currentItem);

						// Handle items with cached data
						if (activity.audioCacheService.containsItem(fromUri))
						{
							final CacheItem cacheItem =
								activity.audioCacheService.getCacheItem(fromUri);
							// A record marked cached is unmarked when caching is off or its file
							// is gone; a downloaded but unsaved record is marked saved when the
							// file exists, or reset to NONE when it does not.
							if (cacheItem.cached)
							{
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setSaved(fromUri, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.state ==
								CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setSaved(fromUri, true);
								else
								{
									activity.audioCacheService.setState(
										fromUri, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}
							// The state is read after the reconciliation calls above, from the
							// same cache item object.
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download enabled, queued items are downloaded, except live
							// streams and items that are not downloadable.
							if (overrideMaxDownload &&
								(cacheState == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && (!item.type.isLiveStream()))
								{
									activity.audioCacheService.downloadUrl(item.uri);
								}
							}
							else if (((cacheState == CacheItem.CacheState.PLAYING) ||
								(cacheState == CacheItem.CacheState.STREAMING)) &&
								((!samePlaylist) || (!matchesCurrent)))
							{
								// A record left in PLAYING or STREAMING for a track that is not
								// the current one is reset to STOPPED.
								activity.audioCacheService.setState(fromUri,
									CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}

						// Set playback status if needed
						if ((samePlaylist) && (matchesCurrent))
						{
							// The current track of the shared playlist is tagged STREAMING,
							// PLAYING or PAUSED to match the player; a stopped player leaves its
							// record unchanged.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(fromUri,
										CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState(fromUri,
										CacheItem.CacheState.PLAYING);
								}
								dataChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(fromUri,
									CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// Mark cached items
					int count = playlist.size();
					// Without a player, only the file reconciliation runs; each continue skips
					// setting dataChanged when the record already matches the disk.
					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						// Skip invalid items
						final AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						final String fromUri = item.uri;

						// Handle items with cached data
						if (activity.audioCacheService.containsItem(fromUri))
						{
							final CacheItem cacheItem =
								activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.cached)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setSaved(fromUri, false);
							}
							else
							{
								if (cacheItem.state !=
									CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setSaved(fromUri, true);
								else
								{
									activity.audioCacheService.setState(
										fromUri, CacheItem.CacheState.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService service = activity.audioCacheService;
			}
			// The result is boxed because the task uses raw AsyncTask types; onPostExecute unboxes
			// it.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread, and redraws the rows only when a record changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object obj)
		{
			final boolean dataChanged = ((Boolean)obj).booleanValue();
			if (!isCancelled())
			{
				if (dataChanged)
				{
					if (activity.recyclerView != null)
					{
						final RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * The activity whose playlist and services the task reads.
		 */
		Audio39469 activity;
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef
				.get();
			audioCacheBound = true;
			// These two calls run on every connection: first mergeAndDelete with the general cache
			// file name, then this activity's own cache file is set as current.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio39469_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Dropping pendingTask on disconnect releases the loader held for the cache service.
			audioCacheBound = false;
			pendingTask = null;
		}
	};

	private MetadataLoader pendingTask;

	// Blinker
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick toggles the time view between visible and invisible; the flag flips only while
		// the view exists, so the phase stays in step with the view.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Seek bar progress updater (progress handler runs in UI thread)
	private Runnable progressUpdater = new Runnable()
	{
		// Runs on the UI thread through the seek bar's postDelayed and re-posts itself every 1000
		// ms while the player is playing.
		@Override
		public final void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				final int position = audioService.getPosition();
				// A position of -1 is passed to the seek bar, which clamps it to its minimum, and
				// the time shows "0:00".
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
				// The chain stops once the player is not playing or the seek bar is cleared in
				// onStop; updateControls starts it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	//******************************************************************************************************************

	private void savePlaylistState()
	{
		// Save the list position and playback state
		if (layoutManager != null)
		{
			// NO_POSITION (-1), such as an empty list, is stored as row 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferenceEditor = preferences.edit();
				if (preferenceEditor != null)
				{
					// listIndex is read by refreshPlaylistAdapter; playerState and currentTrack
					// record the playback state alongside it.
					preferenceEditor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						// playlist.playerState must not be null here.
						preferenceEditor.putString("playerState", playlist.playerState.name());
						preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					preferenceEditor.commit();
				}
			}
		}
	}

	//******************************************************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is rebuilt from the layout on each creation, and items that do not apply are
		// removed rather than hidden.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is offered, the share item is forced onto the action bar with its own icon.
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can expand or
		// collapse its action view; it is null whenever the item was removed.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now, and startRefreshAnimation
			// clears the deferred flag.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Menu creation finishes through the base class's createOptionsMenu with the same
		// inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio items in the shuffle and repeat submenus to match the saved modes before
	 * each display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the playlist mode menu item
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu menuShuffle = shuffleMenu.getSubMenu();
			if (menuShuffle != null)
			{
				final int shuffleModeId;
				final Playlist.ShuffleMode shuffleType = getPlaylistMode();
				// Any mode other than SEQUENTIAL is shown as shuffle on.
				if (shuffleType == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleModeId = R.id.shuffle_mode_off;
				else
					shuffleModeId = R.id.shuffle_mode_on;
				MenuItem itemShuffle = menuShuffle.findItem(shuffleModeId);
				if (itemShuffle != null)
					itemShuffle.setChecked(true);
			}
		}

		// Set the repeat mode menu item
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu menuRepeat = repeatMenu.getSubMenu();
			if (menuRepeat != null)
			{
				final int repeatModeId;
				final Playlist.RepeatMode repeatType = getRepeatMode();
				// Unknown modes fall through the default label onto OFF.
				switch (repeatType)
				{
				default:
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				}
				MenuItem itemRepeat = menuRepeat.findItem(repeatModeId);
				if (itemRepeat != null)
					itemRepeat.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean recognized = false;
		switch (item.getItemId())
		{
		// This item always answers with the "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			recognized = true;
			break;
		// The repeat items take effect only with a playlist loaded; otherwise they are left
		// unrecognized and passed to super.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				recognized = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				recognized = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				recognized = true;
			}
			break;
		// recognized stays false for the shuffle items, so after the mode changes the item is also
		// passed to super.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The position is saved before expansion so the list scrolls back to the same row once the
		// expanded playlist arrives.
		case R.id.refresh:
			{
				// Save the current playlist position if needed
				savePlaylistState();

				// Open the expanded playlist
				openExpandedPlaylist();
				getEventName();
				getString(R.string.Audio39469_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39469");

				// Log Analytics event
				Analytics.trackEvent("Audio", "Refresh", null);

				recognized = true;
				break;
			}
		case R.id.stop:
			{
				// Stop the sound
				if (audioService != null)
				{
					startService(new Intent(audioService
						.getStopAction(), null, this,
						audioService.getClass()));
				}
				recognized = true;
				break;
			}
		case R.id.share:
			{
				// Builds the shared text from the service's track first, then from the activity's
				// current item, and finally from the label at lastTrackIndex.
				String shareMessage = "";
				// With a service track, the now-playing text is used unless it is empty or the
				// no-track message; a remote item then has its URI appended after a space, as in
				// "listening to Track A" followed by the URI.
				if (audioService != null && audioService.hasTrack())
				{
					final String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						shareMessage = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareMessage.length() > 0)
							shareMessage += " ";
						shareMessage += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the activity playlist's current item supplies the
					// text through getNowPlayingText.
					shareMessage = getNowPlayingText(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0)
				{
					shareMessage = getString(R.string.listening_to,
						AudioLabels.getLabel(this, lastTrackIndex));
				}

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);

				recognized = true;
				break;
			}
		}

		// Items not handled above go to the base class, which decides the return value.
		if (!recognized)
			return super.onOptionsItemSelected(item);
		return true;
	}

	// Prepare a context menu when an item is long-clicked
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Set the context menu title
		if (playlist == null)
			return;
		// Invalid positions produce no menu at all; a valid position with a missing item still
		// shows the sound options under a generic title.
		if (!playlist.isValidIndex(position))
			return;
		final AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Each entry's item id is the row position and its group id is the action, so
			// onContextItemSelected can decode both from the selected MenuItem.
			menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Sound options
		if ((canSetRingtone) && (hasTelephony()))
			menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		// Each sound option appears only when its flag is set, and the ringtone option also needs
		// telephony.
		if (canSetNotificationSound)
			menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		if (canSetAlarmSound)
			menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(CONTEXT_GROUP_MISC, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Context menu group ids that name each action. The three sound ids also serve as permission
	 * request codes in requestStoragePermission and onRequestPermissionsResult, so they must not
	 * clash with other request codes the activity uses.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_MISC = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_IMMEDIATE = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * The item id carries the row position and the group id carries the action, as set in
	 * onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get the item ID and verify that it's for the audio list
		final int position = item.getItemId();
		// An item id of -1 does not identify a row, so the item is passed to super.
		if (position == -1)
			return super.onContextItemSelected(item);

		// Handle the selected option
		final int groupId = item.getGroupId();
		switch (groupId)
		{
		// Sets up a download that starts playback when it finishes: the play intent is wrapped in
		// a PendingIntent and handed to the cache downloader, directly or through a DOWNLOAD
		// intent when the cache service is not bound.
		case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
					{
						// PendingIntents that differ only in extras count as the same intent, so
						// fresh request codes from IdGenerator keep each download's play intent
						// and load intent separate.
						final int requestCode = IdGenerator.next();

						// Get the playlist and title associated with playback
						Playlist audioPlaylist = playlist;
						String trackTitle = audioItem.title;

						// Create the play intent
						final Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
							null, Audio39469.this, AudioService.class);
						playIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
						playIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
							0);
						if (audioPlaylist != null)
						{
							playIntent.putExtra(
								"com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
								audioPlaylist.id);
						}
						playIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
							Audio39469_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && (!trackTitle.isEmpty()))
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", trackTitle);
						// The player also gets a PendingIntent that asks the manager to load the
						// saved playlist file.
						final Intent loadIntent = Audio39469_PlaylistManager.createLoadIntent(Audio39469.this,
							"Audio39469_playlist.json");
						playIntent.putExtra(
							"com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Audio39469.this,
								IdGenerator.next(), loadIntent, 0));

						// Create the pending intent for the downloader
						PendingIntent autoPlayIntent = PendingIntent.getService(Audio39469.this,
							requestCode, playIntent,
							0);
						// A null PendingIntent means playback could not be arranged, and the user
						// is told the audio service could not start.
						if (autoPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes through an intent to AudioCacheService.
							if (audioCacheService != null)
							{
								audioCacheService.download(
									audioItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								// Request the file be downloaded and played afterwards
								final Intent intent = (new Intent(
									"com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class));
								intent.putExtra(
									"com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
								intent.putExtra(
									"com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
								intent.putExtra(
									"com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService(intent);
							}
							getEventName();
							getString(R.string.Audio39469_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39469");
						}
						else
						{
							Toast.makeText(Audio39469.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// Starts a download without playback, skipping live streams and items that are not
		// downloadable, through the bound cache service or an intent.
		case CONTEXT_GROUP_DOWNLOAD:
			if (playlist != null)
			{
				final AudioItem audioItem =
					playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
					{
						if (audioCacheService != null)
							audioCacheService.downloadUrl(audioItem.uri);
						else
						{
							final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class)
								.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri)
								.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; otherwise it does nothing.
		case CONTEXT_GROUP_CANCEL_DOWNLOAD:
			if ((playlist != null) && (audioCacheService != null))
			{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		case CONTEXT_GROUP_DELETE_FROM_CACHE:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCached(audioItem.uri);
					else
					{
						final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class)
							.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		// Both play groups start the row immediately through playTrack.
		case CONTEXT_GROUP_PLAY:
		case CONTEXT_GROUP_PLAY_IMMEDIATE:
			playTrack(position);
			getEventName();
			getString(R.string.Audio39469_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio39469");
			break;
		// Pausing applies only when the service is playing this playlist and the long-pressed row
		// is its current track.
		case CONTEXT_GROUP_PAUSE:
			// Pause playback if the track is the current one
			if (audioService != null &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(playlist.isCurrentIndex(position)))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(
					audioService.getPauseAction(),
					null, this,
					audioService.getClass()));
			}
			break;
		// For the current track both the player and the cache record rewind to 0; for other rows
		// only the stored cache progress is reset, and nothing changes without a bound cache
		// service.
		case CONTEXT_GROUP_RESET_POSITION:
			if (audioService != null && (playlist != null))
			{
				boolean dataChanged = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					(playlist.isCurrentIndex(position)))
				{
					// The track is the current one, so rewind the player too
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(
							playlist.getUri(position), 0);
					}
					dataChanged = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(
						playlist.getUri(position), 0);
					dataChanged = true;
				}
				if (dataChanged)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Stopping, like pausing, applies only to the current track of this playlist.
		case CONTEXT_GROUP_STOP:
			// Stop playback if needed
			if ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(playlist.isCurrentIndex(position)))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(
					audioService.getStopAction(),
					null, this,
					audioService.getClass()));
			}
			break;
		// The lookup starts indirectly: showDialog calls onPrepareDialog, which reads pendingItem
		// and starts the task.
		case CONTEXT_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_TRACK_INFO);
				}
			}
			break;
		// Setting a sound needs two grants: the system-settings write permission (API 23 and
		// later) first, then storage; the settings screen returns through onActivityResult, which
		// continues with the storage step.
		case CONTEXT_GROUP_RINGTONE:
			if (canSetRingtone)
			{
				if (canWriteSettings())
					requestStoragePermission(CONTEXT_GROUP_RINGTONE, position);
				else
					requestSettingsPermission(CONTEXT_GROUP_RINGTONE, position);
			}
			break;
		case CONTEXT_GROUP_NOTIFICATION:
			if (canSetNotificationSound)
			{
				if (canWriteSettings())
					requestStoragePermission(CONTEXT_GROUP_NOTIFICATION, position);
				else
					requestSettingsPermission(CONTEXT_GROUP_NOTIFICATION, position);
			}
			break;
		case CONTEXT_GROUP_ALARM:
			if (canSetAlarmSound)
			{
				if (canWriteSettings())
					requestStoragePermission(CONTEXT_GROUP_ALARM, position);
				else
					requestSettingsPermission(CONTEXT_GROUP_ALARM, position);
			}
			break;
		// Shares the long-pressed row's text; a missing item or playlist shows an error toast
		// instead.
		case CONTEXT_GROUP_MISC:
			Intent shareIntent = null;
			if (canShare)
			{
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null)
					{
						String shareText = getNowPlayingText(selectedItem);
						if (shareText.length() == 0)
						{
							shareText = getString(R.string.listening_to,
								AudioLabels.getLabel(Audio39469.this, lastTrackIndex));
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio39469.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				// Start the intent if we have one
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		// Unknown groups go to the base class, and every handled group returns true even when its
		// conditions stopped it from acting.
		default:
			return super.onContextItemSelected(item);
		}
        return true;
    }

	/**
	 * Stores the operation and row in pendingType and pendingTrack so onRequestPermissionsResult
	 * and the dialog listeners can finish or discard it.
	 */
	private void requestStoragePermission(int permissionType, int trackId)
	{
		// Save the pending operation
		pendingType = permissionType;
		pendingTrack = trackId;

		// Request write permissions if needed
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Show an explanation if required
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
							// The request code is pendingType, the sound group id, so
							// onRequestPermissionsResult knows which sound to set.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio39469.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							// Declining or any other button drops the pending operation.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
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
							pendingTrack = -1;
						}
					});
			}
			else
			{
				// Request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionType);
			}
		}
		else
		{
			// With storage already granted, the sound is set at once and the pending fields are
			// cleared.
			switch (permissionType)
			{
			case CONTEXT_GROUP_RINGTONE:
				setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_GROUP_ALARM:
				setAsSound(trackId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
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
	 * The request code is the sound group id from requestStoragePermission; the sound is set only
	 * when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
		case CONTEXT_GROUP_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_GROUP_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_GROUP_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending operation is cleared after every result, including codes passed on to super.
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Opens the system screen for this package's write-settings permission; the result returns to
	 * onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestSettingsPermission(final int permissionType, int trackId)
	{
		// Save the pending operation
		pendingType = permissionType;
		pendingTrack = trackId;

		// Request permission
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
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
					pendingTrack = -1;
				}
			});
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * May be called from a metadata task's listener, so the UI work is posted to the main-thread
	 * handler; the task and pending item are cleared at once so a later save does not restore a
	 * finished lookup.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO);
					// With stream metadata, the song title follows the track title after two line
					// separators; on a system whose separator is "\n", "Radio" and "Hymn" give
					// "Radio\n\nHymn".
					if ((metadata != null) && (metadata != StreamMetadata.empty()))
					{
						String seperator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + seperator + seperator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The stream block lists status, current and unique listeners, peak,
						// maximum and bitrate on separate lines; a nonzero status reads as online.
						trackInfoShoutcast = getString(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
							seperator +
							getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners) +
							seperator +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							seperator +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							seperator +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams carry no artist, album or year, so those sections are hidden when
					// the dialog is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The analytics label records whether the URI differs from lastBadHtml.
					if (isNewHtml(item.uri))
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

	// Create modal dialogs
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per id and reused; removeDialog is called before each
		// new lookup so they are rebuilt fresh.
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				final String gettingTrackInfoMessage = getString(R.string.getting_track_info);
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(gettingTrackInfoMessage);
				gettingTrackInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and discards it, so
				// its result never opens the info dialog.
				gettingTrackInfoDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO);
						}
					}
				});
				dialog = gettingTrackInfoDialog;
				break;
			}
		case DIALOG_SHOW_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both closing paths clear showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						showingTrackInfo = false;
					}

				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		default:
			break;
		// Preparing the progress dialog is what starts the lookup for pendingItem; without one,
		// the dialog is dismissed and the miss is logged.
		case DIALOG_TRACK_INFO:
			if (pendingItem != null)
			{
				final AudioItem audioItem = pendingItem;
				// Live streams are looked up over the network unless their URI is the one in
				// lastBadHtml, in which case empty metadata is shown at once.
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(
							new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamMetadata metadata)
							{
								// Show the track info dialog
								showTrackInfo(audioItem, metadata);
							}

						}
						);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
					else
						showTrackInfo(audioItem, StreamMetadata.empty());
				}
				else
				{
					pendingItem = audioItem;
					// For files and assets, the callback copies the artist, album and year and
					// replaces the progress dialog with the info dialog on the main thread.
					MetadataCallback trackInfoCallback = new MetadataCallback()
					{
						@Override
						public void onMetadata(final TrackMetadata m)
						{
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										trackInfoTitle = audioItem.title;
										trackInfoArtist = m.artist;
										trackInfoAlbum = m.album;
										trackInfoYear = m.year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										removeDialog(DIALOG_TRACK_INFO);
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets are read through a file descriptor from the asset manager; other URIs
					// go to FileMetadataTask as a path string.
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = task;
						try
						{
							// The asset path is prefixed with the playlist folder when one is set:
							// folder "audio" and uri "a.mp3" give "audio/a.mp3". Without a playlist
							// the uri is used alone.
							String filename = audioItem.uri;
							String baseFolder = playlist != null ? playlist.folder : null;
							if ((baseFolder != null) && (!("".equals(baseFolder))))
								filename = baseFolder + "/" + filename;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e)
						{
							// A failed open clears the lookup and dismisses the progress dialog
							// without opening the info dialog.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						final FileMetadataTask task = new FileMetadataTask(trackInfoCallback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				// The dismissal is posted, since the dialog is still being prepared at this point.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		case DIALOG_SHOW_TRACK_INFO:
			// Each section's heading, divider and text are shown or hidden together, depending on
			// whether its text is non-empty.
			if (showingTrackInfo && (trackInfoView != null))
			{
				// Set the title text and visibility
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty title shows the "no title" text rather than a blank line.
				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				// Set the artist text and visibility
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Set the album text and visibility
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// Set the year text and visibility
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Set the Shoutcast track info text and visibility
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll to the desired position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, once the scroll view
							// has content to scroll; this restores the offset saved across
							// recreation.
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
	}
	}

	/**
	 * Returns false for a null URI and for the one stored in lastBadHtml, and true for any other.
	 */
	private boolean isNewHtml(String fileUri)
	{
		return (fileUri != null) && (!fileUri.equals(this.lastBadHtml));
	}

	/**
	 * After the settings screen, a granted permission continues the stored operation through the
	 * storage step; otherwise the operation is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Continue the pending operation now that settings may be written
				if ((pendingType != -1) && (pendingTrack != -1))
					requestStoragePermission(pendingType, pendingTrack);
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Devices without a phone radio cannot have a ringtone set
	private boolean hasTelephony()
	{
		// A missing telephony service is treated as having telephony.
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, external storage, the playlist, the row, that it is not a live stream, and
	 * telephony for ringtones, and shows a toast for the first one that fails; the
	 * SetRingtoneService does the actual work.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid index gives a null item rather than calling getItem.
		final AudioItem item = playlist.isValidIndex(trackIndex)
			? playlist.getItem(trackIndex)
			: null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The service receives the item, the playlist's folder and the sound type; it reports back
		// through the broadcasts SetRingtoneReceiver is registered for.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager sound type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Builds the share text for an item: a title with its details, or the URI when the title is
	 * empty, always passed through the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				// Details are joined in artist, album, year order with commas; for example title
				// "Track A", artist "Reader" and year "2001" give "Track A (Reader, 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;
					title = details + ")";
				}
				// Remote items get their URI appended after a space.
				text = item.isRemote()
					? (title.length() > 0 ? title + " " : title) + item.uri
					: title;
			}
			else
			{
				// With no title, the URI alone is used; with neither, the text stays empty.
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	// Checks whether the cached file for the given name is present
	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// the path the cache service builds for that name.
		return (audioCacheService != null) &&
			(fileName != null) &&
			(fileName.length() > 0) &&
			(new File(audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Handles the music control buttons; each transport action goes to the service as an intent so
	 * the service, not the activity, performs it.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		final int buttonId = view.getId();
		if (buttonId == R.id.play)
		{
			if (audioService == null)
				return;
			// Play hands over the playlist and plays its current index, or index 0 when there is
			// no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass())
				.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0)
				.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
					0);
			startService(intent);
			getEventName();
			getString(R.string.Audio39469_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio39469");
		}
		else if (buttonId == R.id.pause)
		{
			if (audioService == null)
				return;
			startService(new Intent(audioService.getPauseAction(), null, this,
				audioService.getClass()));
		}
		else if (buttonId == R.id.stop)
		{
			if (audioService == null)
				return;
			startService(new Intent(audioService.getStopAction(), null, this,
				audioService.getClass()));
		}
		else if (buttonId == R.id.prev)
		{
			// While the service plays this list, previous goes through the service; otherwise only
			// the local index moves and the rows are redrawn.
			if (isPlaylistActive())
			{
				startService(new Intent(
					audioService.getPreviousAction(), null, this,
					audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (buttonId == R.id.next)
		{
			// Next behaves like previous, advancing the local list with the MANUAL reason when the
			// service is not playing it.
			if (isPlaylistActive())
			{
				startService(new Intent(
					audioService.getNextAction(), null, this,
					audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (buttonId == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle and shows a toast with the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
		else if (buttonId == R.id.indicator_repeat)
		{
			// Set the repeat mode based upon the current style
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (mode)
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
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores it in
	 * preferences, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String popupMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
		{
			playlist.repeatMode =
				mode;
		}

		updateRepeatButton(mode);

		// Write the repeat mode to preferences
		SharedPreferences preferences = getAudioPreferences();
		// The stored enum name under REPEAT_MODE is parsed by getRepeatMode, so renaming an enum
		// constant would break reading older values.
		if (preferences != null)
		{
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null)
			{
				preferenceEditor.putString("REPEAT_MODE", mode.name());
				preferenceEditor.commit();
			}
		}

		// The menu passes null, so only the indicator button shows a toast.
		if ((popupMessage != null) && (popupMessage.length() > 0))
			showToast(popupMessage);
	}

	/**
	 * Applies the shuffle mode to the activity's and the service's playlists, updates the
	 * indicator and stores the mode in preferences.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String popupMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Only SHUFFLE reorders the list; switching to SEQUENTIAL only changes the mode field
			// here.
			switch (mode)
			{
			case SHUFFLE:
				playlist.shuffle();
				break;
			}
		}
		final Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			switch (mode)
			{
			case SHUFFLE:
				if (playlist != null)
				{
					// The service list is shuffled only when hasSameOrder reports that its order
					// differs from the freshly shuffled activity list; with no activity playlist
					// it is always shuffled.
					if (!serviceList.hasSameOrder(playlist))
						serviceList.shuffle();
				}
				else
					serviceList.shuffle();
				break;
			}
		}
		updateShuffleButton(mode);

		// Write the shuffle mode to preferences
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null)
			{
				// Stored under PLAYLIST_MODE, which getPlaylistMode and every playlist build read.
				preferenceEditor.putString("PLAYLIST_MODE", mode.name());
				preferenceEditor.commit();
			}
		}

		if ((popupMessage != null) && (popupMessage.length() > 0))
			showToast(popupMessage);
	}

	/**
	 * Holds the shuffle and repeat modes under a fixed preference file name, kept separate from
	 * the activity's own preferences used for the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Prefers the stored mode, defaulting to OFF; the playlist, the service and OFF are used only
	 * when no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String repeatModeName = preferences.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			// Enum.valueOf never returns null, so the fallback below runs only when
			// getAudioPreferences returns null.
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Works like getRepeatMode: the stored name, defaulting to SEQUENTIAL, then the playlist, the
	 * service, or SEQUENTIAL when there are no preferences.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			final String playlistModeName = preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * True only when a service is connected and its playlist is the same as this activity's; most
	 * UI updates and the broadcast receiver are gated on it.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Start or stop the refresh action's progress animation
	private void startRefreshAnimation()
	{
		// Before the menu exists there is no item to expand, so the request is kept in
		// startProgressWhenReady for onCreateOptionsMenu, and that flag is also saved across
		// recreation.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears any deferred start so a menu built later does not show a stale spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	// Update controls
	private void updateControls()
	{
		// The seek bar is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		final SeekBar seekBarView = seekBar;
		if (seekBarView != null)
		{
			// Active controls follow the service's track; inactive ones are disabled and reset to
			// the no-track state.
			if ((audioService != null) &&
				(isPlaylistActive()))
			{
				seekBarView.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBarView.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, or when it is empty or
					// shows the no-track text, so a title set by a broadcast is not overwritten.
					if ((trackTitleView == null) ||
						(statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBarView.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBarView.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					// Starts the progress updater chain, which re-posts itself while the player is
					// playing.
					if (audioService.isPlaying())
					{
						seekBarView.postDelayed(
							progressUpdater, 1000);
					}
				}
				else
					seekBarView.setProgress(0);

				// Setup listeners
				seekBarView.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this list; the
						// time label follows the thumb either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistActive())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: disabled bar, zero times, the play button, the no-track title, a
				// steady time label and redrawn rows.
				seekBarView.setEnabled(false);
				seekBarView.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Load the playlist
	private void loadPlaylist(long validForMilliSecs)
	{
		// Asks the manager to load the playlist file if it is younger than the given age; it
		// answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.action.LOAD",
			null, this, Audio39469_PlaylistManager.class)
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39469_playlist.json")
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", validForMilliSecs);
		startService(intent);
	}

	// Save the playlist
	private void savePlaylistToFile()
	{
		// Sends SAVE for the playlist file; the manager reports through PLAYLIST_SAVED or an ERROR
		// broadcast.
		final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39469.PlaylistManager.action.SAVE",
			null, this, Audio39469_PlaylistManager.class)
			.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
				"Audio39469_playlist.json");
		// The playlist must be published to the manager before the service starts, because the
		// manager saves whatever is in its current slot.
		Audio39469_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service is
	 * playing this list.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause =
			playing && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shuffle on keeps the icon and uses the primary tint; sequential and any other mode reset the
	 * icon with the secondary tint.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Off uses the plain repeat icon with the secondary tint; single and all use the primary tint,
	 * with the repeat-one icon for single.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
					R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A single toast is reused, so rapid mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; the blinker also uses this cached view.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Stops blinking and leaves the time visible; it acts only once the time view has been cached
	 * by setCurrentTime.
	 */
	private void startTitleBlink()
	{
		// Stop the blinker and leave the time visible
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * statusText keeps the last title even when the view is missing; it is saved across recreation
	 * and compared with the no-track text elsewhere.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	//******************************************************************************************************************

	// UI view bindings
	private Toast statusToast = null;
	/**
	 * Cached on first lookup in onCreate or updatePlayPauseButtons.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * The last action bar color applied to the music controls background.
	 */
	private int musicControlsColor;

	// Handler for view updates
	private final Handler handler = new Handler();

	// Constants
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Dialog id for the indeterminate progress dialog shown while track info loads;
	 * DIALOG_SHOW_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Service
	private AudioService audioService;
	/**
	 * Non-null only between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * True from onServiceConnected until onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * True while a bind request is waiting for onServiceConnected, so onStart does not bind a
	 * second time.
	 */
	private boolean bindingService = false;
	/**
	 * Set by cacheConnection and cleared in onStop or on disconnect.
	 */
	private boolean audioCacheBound;
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; isAdEnabled consults it.
	 */
	private static AndromoActivity.ActivityHelper audioHelper = new AndromoActivity.ActivityHelper();
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	// Playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's view of the track list; replaced by manager broadcasts and possibly by the
	 * service's own object in onServiceConnected.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	/**
	 * Gate the sound options in the context menu and their handlers.
	 */
	private boolean canSetRingtone = false, canSetNotificationSound = false, canSetAlarmSound = false;
	private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent; -1 means none, and it is reset once handled.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Content view of the track info dialog, held while the dialog exists.
	 */
	private View trackInfoView;

	// Blinker
	private boolean titleBlinkVisible = false;

	/**
	 * The refresh menu item, or null before the menu exists or when refresh is not offered.
	 */
	private MenuItem refreshItem;
	/**
	 * True while the track info result dialog is open; saved so it reopens after recreation.
	 */
	boolean showingTrackInfo;
	private String statusText;

	/**
	 * Set when a refresh spinner was requested before the menu item existed.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When set, the next playlist refresh starts track 0.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean showShareItem = true;
	private boolean canShare = true;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * A running cache reconciliation task, cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * True between a configuration-change retain and the next onPause.
	 */
	private boolean configChanging;
	/**
	 * Row whose label is used as the last fallback share text; -1 before any track.
	 */
	int lastTrackIndex = -1;
	/**
	 * URI compared in isNewHtml; saved across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info lookup is pending; saved so the lookup can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so it can be cancelled from the progress dialog or in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Sound group id of the pending set-as-sound operation; -1 when none.
	 */
	private int pendingType = -1;
	/**
	 * Row of the pending set-as-sound operation; -1 when none.
	 */
	private int pendingTrack = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Text and icon tints, replaced by applyToolbarColors from the theme or from applyThemeColors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * The track info fields are filled when a lookup finishes, saved across recreation, and read
	 * in onPrepareDialog to fill the result dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, restored by a posted scrollTo once the dialog
	 * lays out.
	 */
	int trackInfoScrollY;
}
