/*
 * Runs one audio-player screen: a RecyclerView lists the tracks of a Playlist, and a strip of
 * controls shows play, pause, previous, next, shuffle, repeat, a seek bar, times and a title. In
 * onStart it binds to AudioService for playback and to AudioCacheService for downloads, and it
 * registers local receivers for player, ringtone and playlist-manager broadcasts. onStop undoes
 * all of that. If the track list is not expandable, the playlist is built at once from resource
 * arrays. Otherwise Audio39567_PlaylistManager loads or expands it and reports back by broadcast,
 * and syncServicePlaylist hands the result to the player. Shuffle and repeat modes persist in
 * shared preferences and are read back by every mode query.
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
import android.graphics.PorterDuff.Mode;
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

import com.dalvitix.dev11.englishaudiobiblenrsv.AudioService.PlaybackState;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio39567
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener
	, PlaylistAdapter.TrackClickListener
{
	/**
	 * Applies theme colors where -1 means "no override". A bg of -1 leaves the control strip
	 * background untouched. tc goes to the one-argument overload, where -1 means the text color is
	 * derived from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int bg, int tc)
	{
		if (bg != -1)
		{
			controlsBackgroundColor = bg;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
	
		applyThemeColors(tc);
	}
	
	private int controlsBackgroundColor;

	private static boolean startupFlag = true;

	/**
	 * Static, so one helper serves every instance of this screen. isAdEnabled asks it with the key
	 * "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isAdEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio39567_activity_title);
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns a name, usually all lower case with underscores instead of spaces, for use in Analytics tracking.
	 * @return a name for analytics
	 */
	private static String getEventName()
	{
		// For the action "Audio" this builds "audio_event": the action is lower-cased and "_event"
		// is appended.
		String eventAction = "Audio";
		String eventName = eventAction.toLowerCase() + "_event";
		return eventName;
	}
	
	/**
	 * ARGB literals with alpha 0xdf on white. They stay in use until applyThemeColors replaces
	 * them. Primary tints the play, pause, previous and next buttons, the title and the times.
	 * Secondary tints the shuffle and repeat indicators while those modes are off.
	 */
	private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
	/**
	 * With colorScheme -1 and a toolbar theme present, primary becomes the text color that
	 * ThemeUtils picks for the toolbar background. With -1 and no toolbar theme, primary keeps its
	 * previous value. Secondary always starts equal to primary. It is replaced by a derived
	 * secondary text color only when a toolbar theme exists.
	 */
	private void applyThemeColors(int colorScheme)
	{
		if (colorScheme == -1)
		{
			int ttid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (ttid != 0)
			{
				int toolBackColor = ThemeUtils.getThemeColor(this, ttid);
				int pc = ThemeUtils.getTextColor(toolBackColor);
				primaryColor = pc;
			}
		}
		else
		{
			primaryColor = colorScheme;
		}

		// Without a toolbar theme the indicators end up the same color as the buttons, because the
		// lookup below finds nothing to change.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			int toolBackColor = ThemeUtils.getThemeColor(this, themeId);
			int sc = ThemeUtils.getSecondaryTextColor(toolBackColor, primaryColor);
			secondaryColor = sc;
		}

		ImageView image;
		image = (ImageView)findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(primaryColor, Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(primaryColor, Mode.SRC_IN);
		}

		TextView text;
		text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, Mode.SRC_IN);
		}

		// Both indicators start in the secondary color here. updateShuffleIndicator and
		// updateRepeatIndicator switch them to primary when their mode is active.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set in cacheConnection.onServiceConnected and cleared on disconnect or after unbinding in
	 * onStop. onStart checks it so the cache service is bound only once per start.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * onStop cancels this task with interruption and drops the reference, so a finished or
	 * cancelled task is never reused.
	 */
	private CacheUpdateTask cacheTask;
	
	/**
	 * Inflates the control strip, wires the click listeners and sets up the list. It then restores
	 * the dialog and refresh-action state saved before recreation, and on a fresh start reads the
	 * AutoPlayTrack extra. Finally it does one of three things: it starts a manager load for an
	 * expandable playlist, it builds a fixed playlist from the resource arrays at once, or it
	 * waits for a manager job that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39567_activity_title);

		// inflate stub for the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
			// applyThemeColors later looks that id up as the controls LinearLayout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate(); // returns the control view
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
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

		ImageButton icon;
		
		icon = (ImageButton)findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setOnClickListener(this);
		}
		
		icon = (ImageButton)findViewById(R.id.next);
		if (icon != null)
		{
			icon.setOnClickListener(this);
		}

		icon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setOnClickListener(this);
		}

		icon = (ImageButton)findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setOnClickListener(this);
		}
		
		// The layout must provide R.id.recycler; later code calls recyclerView without a null
		// check. setHasFixedSize(true) lets RecyclerView skip a full relayout when rows change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Becomes true when a track info fetch was in flight at save time. Together with
		// showingTrackInfo it selects a maximum playlist age of 0 instead of one day.
		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			// Restoring the pending item lets onPrepareDialog restart the metadata fetch when the
			// managed progress dialog is shown again after recreation.
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The bar title is restored at once so the screen does not flash the no-track text
			// before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh start. After recreation autoPlayTrack keeps its default of -1, so a
		// saved state never triggers the automatic play again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;
		
		int autoPlaylistRes = R.array.Audio39567_track_files;
		
		// While the manager service is still loading or expanding, its result arrives as a
		// broadcast, so no second job is started here.
		if (!Audio39567_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39567_track_types, autoPlaylistRes);
			if (playlistExpandable)
			{
				// Keeps the refresh menu item. The maximum age passed to loadPlaylist is
				// 24*60*60*1000 = 86,400,000 ms in the normal case, and 0 when the track info
				// dialog was open or being fetched.
				needRefreshAction = true;
				long minAge;
				if (!showingTrackInfo && !gettingTrackInfo)
					minAge = 24 * 60 * 60 * 1000L; // one day
				else
					minAge = 0;
					
				loadPlaylist(minAge);
			}
			else
			{
				// A non-expandable list needs no manager round trip. The playlist is assembled
				// synchronously from the four parallel resource arrays and shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses this same path literal for the manager's playlist.
				expander.path = "Audio39567/playlist_342287_214224_39567";
				Playlist.PlaylistExpander filled = expander
					.addTracks(this, R.array.Audio39567_track_files, R.array.Audio39567_track_titles
						, R.array.Audio39567_track_descriptions, R.array.Audio39567_track_types);
				filled.loadMode = Playlist.LoadMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only when there is no saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39567_track_types, autoPlaylistRes);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is running, the refresh action shows progress. When the menu is not
			// built yet, showRefreshAction remembers the request in startProgressWhenReady.
			if (Audio39567_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front, even
		// when nothing is playing.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}
		
		// Runs after the stub is inflated, because applyThemeColors finds the control views by id
		// and skips any that are missing.
		applyThemeColors(-1);
	}

	/**
	 * Binds the player (once per start, guarded by bindRequested) and the cache service. It
	 * registers the three local receivers only if they are not already registered, then redraws
	 * the controls. If the player is not connected yet, refreshPlaybackUi shows the idle state,
	 * and onServiceConnected redraws again later.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested blocks a second bind while the first connection is still pending. onStop
		// clears both flags so the next start binds again.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			
			Intent bindIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
			
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// onStop unregisters each receiver and nulls it, so every start registers a fresh instance
		// exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter();
			audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter();
			playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Needs the control views inflated in onCreate. It also re-reads the seek bar that onStop
		// dropped.
		refreshPlaybackUi();
	}

	/**
	 * Only an expandable playlist is refreshed on return to the screen. If the manager's last job
	 * was an expansion, the list is expanded again. If it was a save, the saved file is reloaded
	 * when it is at most one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio39567_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// the playlist was expanded before, so expand it again
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 1000*60*60*24 = 86,400,000, well inside int range, and widened to long for
				// loadPlaylist.
				long oneDay = 1000 * 60 * 60 * 24;
				loadPlaylist(oneDay);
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
		super.onPause();
		
		// Stores the first fully visible row, the player state and the current track, so
		// refreshPlaylistAdapter can scroll back to that row.
		saveListPosition();
		
		configChanging = false;
	}
	
	/**
	 * Undoes onStart in this order. It saves an expandable playlist, cancels the cache task,
	 * unbinds both services (resetting the bind flags), and unregisters the three receivers. Then
	 * it drops the cached title and seek bar views and collapses the refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding. An expansion started by expandPlaylist
		// already asks the manager to save its result.
		if (playlistExpandable && !Audio39567_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The title view and seek bar are looked up again when next needed, because setTrackTitle
		// and refreshPlaybackUi call findViewById whenever these fields are null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}
	
	/**
	 * Cancels a running metadata task and forgets the pending item and the player reference. It
	 * stops the blinker before the base class tears the activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingInfoItem = null;
		
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}
	
	private boolean configChanging;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * playlistExpandable means the track list comes from the manager service. playFirstPending
	 * asks for track 0 once both playlist and player are ready. needRefreshAction keeps the
	 * refresh menu item. startProgressWhenReady defers refresh progress until that item exists.
	 */
	private boolean playlistExpandable, playFirstPending, needRefreshAction, startProgressWhenReady;
	/**
	 * Stays -1 in this class. It is passed to AudioLabels.getLabel for fallback share text.
	 */
	int currentTrackIndex = -1;
	
	/**
	 * True while the track info dialog is open. It is saved across recreation and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * The last live-stream URI whose metadata fetch returned null, so isNewInfoUrl can skip
	 * fetching it again. It is declared volatile so writes are visible across threads.
	 */
	volatile String lastInvalidInfoUrl;
	/**
	 * The item whose info is being fetched. It is non-null from the context-menu choice until a
	 * result or failure arrives.
	 */
	AudioItem pendingInfoItem;		
	/**
	 * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;	
	
	/**
	 * Non-null only while the options menu holds the refresh item. showRefreshAction and
	 * hideRefreshAction test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Writes the keys that onCreate reads back: track info dialog state and text, refresh action
	 * flags, the expandable flag and the bar title.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only while a fetch is pending. Its absence makes onCreate treat the restore as
		// not fetching.
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastInvalidInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view so the description reopens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a playlist without addTracks that carries only the path, modes and owner class, and
	 * stores it in the manager. It then starts an EXPAND request with the four resource array ids,
	 * the save file name and a save-afterwards flag. The result comes back as a PLAYLIST_EXPANDED
	 * or ERROR broadcast to PlaylistManagerReceiver. The refresh action shows progress until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39567_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio39567/playlist_342287_214224_39567";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio39567_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// The manager receives the same four arrays that onCreate uses for a fixed playlist,
		// passed by resource id.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39567_track_files);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39567_track_titles);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39567_track_descriptions);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39567_track_types);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39567_playlist.json");
		// Asks the manager to write the expanded list to Audio39567_playlist.json, the file that
		// loadPlaylist reads later.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps in the new playlist, so the
	 * RecyclerView keeps its adapter. It scrolls back to the saved row. When the player is
	 * connected it consumes one pending autoplay request: autoPlayTrack takes priority over
	 * playFirstPending.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39567));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// restore the saved list position
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topIndex);
			}
		}
		
		// Example: autoPlayTrack is 3 and the player is paused on another playlist, so
		// correctQueued is false and playTrack(3) runs. If the player was playing, nothing starts.
		// In both cases autoPlayTrack returns to -1.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean correctQueued = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !correctQueued))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (playFirstPending)
			{
				boolean correctQueued = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !correctQueued))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			
			playFirstPending = false;
		}
	}

	/**
	 * Contents of the track info dialog. showTrackInfo or the metadata callback fills them, and
	 * onPrepareDialog reads them. A null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. Whichever of
	 * refreshPlaylistAdapter and onServiceConnected first sees both a playlist and a player
	 * consumes it and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each entry encodes its action in the group id and the track index in the item id.
	 * onContextItemSelected decodes them the same way: 6 is info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound, 4 share. With the field initializers only the info and share entries
	 * are added.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio, as reported by isPhone.
			if (ringtoneAllowed && isPhone())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action: 1 to 4 and 6 come from the
	 * track context menu, and 11 to 19 cover download, play, pause, stop, progress reset and cache
	 * removal. An item id of -1 or an unknown group is passed to the base class. Every handled
	 * group returns true even when its action did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1 :
				{
					if (ringtoneAllowed)
					{
						// Setting a system sound needs two grants: write-settings through the
						// system screen first, then the storage runtime permission. Each path ends
						// in setTrackAs.
						if (canWriteSettings())
						{
							checkStoragePermission(PERMISSION_REQUEST_RINGTONE_SET, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE_SET, index);
						}
					}
					break;
				}
				
				case 2 :
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SET, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SET, index);
						}
					}
					break;
				}

				case 3 :
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(PERMISSION_REQUEST_ALARM_SET, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SET, index);
						}
					}
					break;
				}

				case 4 :
				{
					if (shareAllowed)
					{
						Intent intent = null;
	
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String nowPlayingText = getNowPlayingText(audioItem);
	
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, com.dalvitix.dev11.englishaudiobiblenrsv.AudioLabels.getLabel(this, currentTrackIndex));
								}
	
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
						{
							startActivity(intent);
						}
					}
					break;
				}
	
				case 6 :
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							item1.type.isLiveStream();
							// The item is stored before showDialog because onPrepareDialog for the
							// progress dialog reads pendingInfoItem to start the fetch.
							pendingInfoItem = item1;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}

					break;
				}
	
				case 11 :
				{
					// download and play
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable())
						{
							if (!item1.type.isLiveStream())
							{
								// PendingIntents that differ only in extras are treated as the
								// same, so each gets a fresh request code. Otherwise a later
								// download would overwrite the play intent of an earlier one.
								int requestCode = IdGenerator.next();
								Playlist list = playlist;
								String itemTitle = item1.title;
								
								PendingIntent autoplayPendingIntent = null;

								Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
								if (list != null)
								{
									playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", list.id);
								}
								
								playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39567_PlaylistManager.getActionPrefix());
								if (itemTitle != null && !itemTitle.isEmpty())
								{
									playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", itemTitle);
								}

								// A PendingIntent for a LOAD of the saved playlist file travels
								// inside the play intent. It is created with a separate request
								// code so it does not collide with the play intent.
								Intent loadIntent = Audio39567_PlaylistManager.createLoadIntent(this, "Audio39567_playlist.json");
								
								int intentRequestCode = IdGenerator.next();
								PendingIntent pendingLoadIntent = PendingIntent.getService(this, intentRequestCode, loadIntent, 0);
								
								playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

								autoplayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (autoplayPendingIntent != null)
								{
									// A bound cache service is called directly. Otherwise a
									// DOWNLOAD intent with the same URI and autoplay PendingIntent
									// starts the service.
									if (cacheService != null)
									{
										cacheService.download(item1.uri, false, true, autoplayPendingIntent);
									}
									else
									{
										Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item1.uri);
										intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
										intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
										
										startService(intent);
									}

									getEventName();
									getString(R.string.Audio39567_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio39567");
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				
				case 12 :
				{
					// download for offline playback
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable())
						{
							if (!item1.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadUrl(item1.uri);
								}
								else
								{
									Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item1.uri);
									intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
					}
					break;
				}
	
				case 13 :
				{
					// cancel download and playback
					if (playlist != null && cacheService != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							cacheService.cancelDownload(item1.uri);
						}
					}
					break;
				}
	
				case 14 : // offline
				case 15 : // streaming
				{
					playTrack(index);
					getEventName();
					getString(R.string.Audio39567_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39567");
					break;
				}
	
				case 16 :
				{
					// pause
					if (audioService != null && playlist != null)
					{
						Playlist curPlaylist = audioService.getPlaylist();
						// Pause (16) and stop (17) act only when the player holds this playlist
						// and the chosen row is its current track. Any other row is ignored.
						if (playlist.isSamePlaylist(curPlaylist))
						{
							if (playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				}
	
				case 17 :
				{
					// stop
					if (audioService != null && playlist != null)
					{
						Playlist curPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(curPlaylist))
						{
							if (playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				}

				// Resets the saved position of a track. The current track of this playlist is also
				// sought to 0 in the player. Any other track only has its stored cache progress
				// zeroed, and only when the cache service is bound.
				case 18 :
				{
					// reset the playback position to the start
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						// Both conditions must hold. Otherwise the else branch zeroes only the
						// stored progress.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}

						if (changed)
						{
							// Rows redraw so the new progress shows. recyclerView is assumed
							// non-null after onCreate.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
	
				case 19 : // uncache, clear download errors
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCached(item1.uri);
							}
							else
							{
								Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item1.uri);

								startService(intent);
							}
						}
					}
					break;
				}
	
				default :
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Request codes for the storage permission request. They also act as the pending action type.
	 * 50 identifies the return from the system write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE_SET = 1, PERMISSION_REQUEST_NOTIFICATION_SET = 2, PERMISSION_REQUEST_ALARM_SET = 3;
	private static final int REQUEST_CAN_WRITE_SETTINGS = 50;
	/**
	 * The action and track waiting on a permission, with -1 meaning none. Every outcome clears
	 * them: grant, denial, dialog cancel and settings refusal.
	 */
	private int pendingPermissionType = -1, pendingPermissionIndex = -1;
	
	/**
	 * Records the action and index first, because the answer arrives asynchronously. Without the
	 * permission it shows a rationale dialog when the system asks for one, or else requests
	 * directly with the action type as request code. With the permission already granted it
	 * performs the action at once from the recorded fields.
	 */
	private void checkStoragePermission(int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		
		if (ContextCompat.checkSelfPermission(Audio39567.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// On OK the rationale dialog requests the permission. Negative or cancel only clears
			// the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio39567.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE :
								// Positive (Yes) button was clicked
								ActivityCompat.requestPermissions(Audio39567.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
								
							case Dialog.BUTTON_NEGATIVE :
								// Negative (No) button was clicked
							default :
								// Dialog was canceled
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};
				
				showPermissionDialog(message, buttonClickListener, cancelListener);
			}
			else
			{
				// The request code equals the action type, so onRequestPermissionsResult can tell
				// ringtone, notification and alarm apart.
				ActivityCompat.requestPermissions(Audio39567.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// The fields were set a few lines above, so the switch acts on this call's type and
			// index.
			switch (pendingPermissionType)
			{
				case PERMISSION_REQUEST_RINGTONE_SET :
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SET :
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SET :
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, and the which argument tells them apart. Dismissing with
	 * back goes through the separate cancel listener.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener looClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, looClickListener)
			.setNegativeButton(android.R.string.cancel, looClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * An empty grantResults array means the request was cancelled, and nothing is set. The pending
	 * fields are cleared after every request code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE_SET :
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION_SET :
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM_SET :
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
	
			default :
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }
        
		// Clearing here means a repeat of this callback cannot apply the same pending action
		// twice.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
    }
    
	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50. onActivityResult re-checks the permission and continues with
	 * checkStoragePermission using the recorded action.
	 */
	private void requestWriteSettingsPermission(int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE :
						// Positive (Yes) button was clicked
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI points the settings screen at this app's own toggle.
						intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
						startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
						break;
						
					case Dialog.BUTTON_NEGATIVE :
						// Negative (No) button was clicked
					default :
						// Dialog was canceled
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};
		
		showPermissionDialog(message, buttonClickListener, cancelListener);
	}
	
	/**
	 * Before API 23 write-settings has no runtime toggle and is treated as granted. From API 23
	 * Settings.System.canWrite reports the user's choice.
	 */
	private boolean canWriteSettings()
	{
		boolean can = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			can = Settings.System.canWrite(this);
		}
		else
		{
			can = true;
		}
		return can;
	}

	/**
	 * Finishes a live-stream info request. It clears the task and pending item at once, then posts
	 * to the main handler: remove the progress dialog, build the dialog text from the item and the
	 * stream metadata, show the dialog, and log whether the URI had failed before.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(Audio39567.DIALOG_TRACK_INFO_PROGRESS);

					String newLine = System.getProperty("line.separator");

					// Null metadata or the empty marker gives the title only. An empty stats
					// string then hides that section in onPrepareDialog.
					if (metadata == null || metadata == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Example: item title "Station" and song title "Song" give "Station", a
						// blank line, then "Song", joined with the platform line separator.
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Five lines: online or offline (status 0 means offline), current and
						// unique listeners, peak, maximum, and bitrate.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					// Evaluated after a failed fetch may have set lastInvalidInfoUrl, so that
					// fetch logs under the invalid label.
					if (isNewInfoUrl(item.uri))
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
	 * False for a null URI or for the URI that last failed. On false, onPrepareDialog skips the
	 * network fetch and shows the title alone.
	 */
	private boolean isNewInfoUrl(String url)
	{
		return url != null && !url.equals(lastInvalidInfoUrl);
	}
	
	/**
	 * Creates the two managed dialogs. The progress dialog's cancel also cancels the running task.
	 * The info dialog inflates trackInfoView and keeps it in a field, so onPrepareDialog and
	 * onSaveInstanceState can reach its views. OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO_PROGRESS :
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						// Acts only while a task runs. removeDialog discards the managed instance
						// so the next showDialog recreates it.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;

							removeDialog(Audio39567.DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}

			case DIALOG_TRACK_INFO :
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view lives as long as the dialog. onPrepareDialog fills it each time the
				// dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			
			default :
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Does one of two jobs by id. For the info dialog it fills each section from the trackInfo
	 * fields. For the progress dialog it starts the fetch that matches the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section is a heading, a divider line and a text. All three show or hide
			// together depending on whether the section's string is non-empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout. Before layout the scroll
						// view has no content height to scroll into.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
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
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Live streams fetch stream metadata over the network unless the URI failed before.
			// Assets are read through a file descriptor. Any other item is read by URI with
			// FileMetadataTask.
			final AudioItem item = pendingInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A URI that failed last time goes straight to showTrackInfo with empty
					// metadata, without any network request.
					final boolean newUrl = isNewInfoUrl(item.uri); 
					if (!newUrl)
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
					else
					{
						pendingInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamMetadata metadata)
							{
								if (metadata != null) {
								showTrackInfo(item, metadata);
								} else {
								// Remembers the failing URI so the next info request for it skips
								// the fetch and logs as invalid.
								lastInvalidInfoUrl = item.uri;
								showTrackInfo(item, StreamMetadata.empty());
								}
							}
						};

						MetadataFetchTask trackTask = new MetadataFetchTask(callback);
						trackInfoTask = trackTask;
						trackTask.execute(new String[]{item.uri});
					}
				}
				else
				{
					pendingInfoItem = item;
	
					MetadataCallback callback = new MetadataCallback()
					{
						@Override
						public void onMetadata(final TrackMetadata metadata)
						{
							// The task and pending item are cleared before the UI work. The UI
							// work is posted to the handler, which was created with the activity
							// on the main thread.
							trackInfoTask = null;
							pendingInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										
										// Falls back to the playlist title when the file carries
										// no title tag.
										trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
										
										String artist = metadata.artist;
										String album = metadata.album;
										String year = metadata.year;
										String description = item.description;

										trackInfoArtist = artist != null ? artist : "";
										trackInfoAlbum = album != null ? album : "";
										trackInfoYear = year != null ? year : "";
										// Null hides the stats section, which applies only to live
										// streams.
										trackInfoShoutcast = null;
										trackInfoDescription = description != null ? description : "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
			
					// Assets are opened here on the calling thread. Only the metadata read runs in
					// the task.
					if (item.isAsset())
					{
						AssetInfoTask fileTask = new AssetInfoTask(callback);
						trackInfoTask = fileTask;
	
						try
						{	
							String locator = item.uri;
							// Example: folder "audio" and URI "a.mp3" give the asset path
							// "audio/a.mp3". A null or empty folder leaves the URI as is.
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path))
							{
								locator = path + "/" + locator;
							}
							
							// openFd throws IOException when the asset is missing or stored
							// compressed. The catch then removes the progress dialog and shows a
							// toast.
							AssetFileDescriptor afd = getAssets().openFd(locator);
							
							fileTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Audio39567.this, getString(R.string.error_unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
	                {
	                    // Non-asset, non-stream items go to FileMetadataTask with their URI. It
	                    // reports through the same callback as assets.
	                    FileMetadataTask fileTask = new FileMetadataTask(callback);
	                    trackInfoTask = fileTask;
	    
	                    fileTask.execute(new String[]{item.uri});
	                }
				}
			}
			else
			{
				// A null pending item, for example after a restore without one, removes the
				// progress dialog and reports an error instead of fetching.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Audio39567.this, R.string.error_cannot_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	/**
	 * Ids for the managed dialogs, used with showDialog, removeDialog and the two dialog
	 * callbacks.
	 */
	private static final int
		DIALOG_TRACK_INFO = 2
		, DIALOG_TRACK_INFO_PROGRESS = 3
		;
	
	/**
	 * Each tick toggles the current-time label, so the time blinks while playback is paused. It
	 * starts on Paused and stops through stopBlinking or onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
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
		}} );

	/**
	 * Starts false, so the first tick hides the time and the next shows it.
	 */
	private boolean blinkVisible = false;
	/**
	 * The last text given to setTrackTitle. Comparing it with the no-track string decides whether
	 * later updates may overwrite the title. It is saved across recreation.
	 */
	private String statusText;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * False unless the cache service is bound and the name is non-empty. The cache service maps
	 * the name to a full path, which is then checked on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	// hands the playlist to the audio service, keeping the current track and playback state of the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until both a player and a new playlist exist. When the player has no
		// playlist, the new one is handed over as is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist list = audioService.getPlaylist();
			if (list != null)
			{
				Playlist.checkState();
				// If the player's list already equals the activity's current list, its index is
				// kept as is and only the state is copied.
				if (!list.isEqualTo(playlist))
				{
					// A different playlist in the player is left untouched. Returning here skips
					// setPlaylist.
					if (!list.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The player's index is trusted only if the item at that index is the player's
					// current item. Otherwise that item is looked up in the new list, first as an
					// item and then by URI. Example: playing index 4, new list has one extra track
					// in front, so indexOf gives 5.
					int trackIndex = list.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(list.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							// The URI lookup is the fallback for when the new list holds a
							// different but equivalent item object.
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes over the player's state so rows and saved state reflect what
				// is really playing.
				newPlaylist.playerState = audioService.getState();
			}

			// The player now plays from the new list starting at position 0 of the chosen track.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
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

	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * the saved modes, sync it to the player and redraw. LOADED also saves the list and restarts
	 * blinking for a paused player, while EXPANDED ends the refresh progress. NOT_LOADED starts an
	 * expansion. ERROR ends refresh progress only for an expansion error.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced. The player follows automatically only
				// when it has no list or holds the same playlist as the one being replaced.
				boolean autoUpdateAudioService = false;
				if (audioService != null)
				{
					Playlist list = audioService.getPlaylist();
					autoUpdateAudioService = list == null || list.isSamePlaylist(playlist);
				}

				// keep the current modes, the loaded playlist only holds the track data
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();

				Playlist pl = Audio39567_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();
					
					// autoUpdateAudioService can only be true when audioService was non-null
					// above, so the call is guarded.
					if (autoUpdateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					
					if (audioService != null && isPlayingPlaylist())
					{
						PlaybackState state = audioService.getState();
						if (state == PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too old saved file leads to a full expansion from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same check as for LOADED, taken against the playlist before the expanded one
				// replaces it.
				boolean autoUpdateAudioService = false;
				if (audioService != null)
				{
					Playlist list = audioService.getPlaylist();
					autoUpdateAudioService = list == null || list.isSamePlaylist(playlist);
				}

				// keep the current modes, the expanded playlist only holds the track data
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();

				Playlist pl = Audio39567_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoUpdateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Runs even when the manager returned no playlist, so the progress indicator never
				// stays on.
				hideRefreshAction();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// PlaylistStatus.valueOf requires the STATUS extra to be an exact constant name.
				// It throws IllegalArgumentException for anything else.
				String statusStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
					
					switch (playlistStatus)
					{
						case ERROR_LOADING :
							break;
							
						case ERROR_SAVING :
							break;
							
						case ERROR_EXPANDING :
							hideRefreshAction();
							break;

						default :
							break;
					}
				}
			}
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
	 * Updates the controls from player broadcasts, but only while the player holds this screen's
	 * playlist. State changes set the buttons, seek bar, blinking and title. Position changes move
	 * the seek bar and time. Text changes set the title. Errors show their message as the title.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts about another screen's playlist are ignored entirely, so this screen's
			// controls stay idle.
			if (!isPlayingPlaylist())
				return;
			
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

				// Requires the STATE extra to hold a PlaybackState name. valueOf throws on null or
				// on an unknown name.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Preparing :
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						setPlayPauseVisible(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					case Stopped :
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
						
						setPlayPauseVisible(false);
						stopBlinking();
						// Stopping clears the title. A title that already shows the no-track text
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
						
					case Playing :
						refreshPlaybackUi();
						setPlayPauseVisible(true);
						stopBlinking();
						break;

					case Paused :
						setPlayPauseVisible(false);
						if (blinker != null)
							blinker.start();
						break;

					default :
						break;
				}
				
				// Every state change redraws all rows so the playing marker follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position is in the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration.
					int progress = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					setTrackTitle(getString(R.string.no_track));
				}
				else
				{
					// While stopped, a non-placeholder title stays cleared, matching the Stopped
					// case above.
					if (audioService != null && audioService.getState() == PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					
					setTrackTitle(nowPlayingText);
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// checks the cache state of every playlist item against the files and the player
	final class CacheUpdateTask
		extends AsyncTask
	{
		/**
		 * Must be set before the task runs; doInBackground and onPostExecute dereference it
		 * without a check.
		 */
		Audio39567 activity;

		/**
		 * Rows redraw only when the task was not cancelled and at least one cache entry changed.
		 */
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean changed = (Boolean)o;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Returns whether any cache entry changed. With the player bound it reconciles cached
		 * flags with the files on disk and settles DOWNLOADED entries. It starts queued downloads
		 * when auto download is on, marks stale PLAYING or STREAMING entries as STOPPED, and
		 * copies the player's state onto the current item. Without the player only the file
		 * reconciliation runs. The loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null)
			{
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player holds another playlist, an empty item stands in for the
					// current one, so isCurrent reflects only this playlist.
					AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							// Only URIs the cache already knows are reconciled. Example: cached
							// true but the file is gone, so setSaved(false) is called and changed
							// becomes true.
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached)
								{
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setSaved(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setSaved(url, true);
									}
									else
									{
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.downloadUrl(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
								{
									// A row still marked playing or streaming while the player is
									// elsewhere is set to STOPPED.
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING or PLAYING from the player, or
							// PAUSED. A player that is neither playing nor paused leaves the entry
							// as the checks above set it.
							if (playingThis && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the cached flag and DOWNLOADED entries are reconciled.
					// changed becomes true only when an entry is actually rewritten.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setSaved(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setSaved(url, true);
									}
									else
									{
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// Boxed because the task is raw-typed. onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Private preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity preferences that keep the list position.
	 */
	private SharedPreferences getAudioPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * Applies the mode to the player and to this playlist, updates the indicator, and stores the
	 * mode name with a synchronous commit. It shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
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
		
		SharedPreferences prefs = getAudioPrefs();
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
	 * Reshuffles this playlist when shuffle turns on, then the player's list too. The player's
	 * list is reshuffled only if its order now differs from this list, so a shared instance or
	 * matching order is not shuffled twice. Turning shuffle off only changes the mode field.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist cur = audioService != null ? audioService.getPlaylist() : null;
		if (cur != null)
		{
			cur.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// With no playlist of its own, the player's list is always reshuffled.
				boolean matched = playlist != null ? cur.hasSameOrder(playlist) : false;
				if (!matched)
				{
					cur.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getAudioPrefs();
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
	 * The stored name wins. With nothing stored the default "OFF" yields RepeatMode.OFF. The
	 * fallbacks below run only when no preference file is returned. valueOf throws on a stored
	 * string that is not a RepeatMode name.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			// Example: after setRepeatMode(ONE_TRACK, ...) the file holds "ONE_TRACK", which maps
			// back to RepeatMode.ONE_TRACK here.
			String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeStr);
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
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode. The default "SEQUENTIAL" yields ShuffleMode.SEQUENTIAL
	 * when nothing is stored.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(modeStr);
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
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Saves the scroll row, the player state and the current index into the activity's own
	 * preferences. It does nothing until the layout manager exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Returns -1 when no row is fully visible, for example on an empty list, and that case
			// is stored as row 0.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1)
			{
				topIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Pins the share action to the action bar, or removes it when sharing is off. The refresh item
	 * is kept only for an expandable playlist. A progress request made before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// showShareAction is initialised true in this class.
		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keeping the reference lets show and hide of the refresh progress work after the menu
		// exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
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
	 * Checks the submenu entries that match the saved modes each time the menu opens, so they
	 * follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sm = item.getSubMenu();
			if (sm != null)
			{
				ShuffleMode mode = getShuffleMode();
				int offId = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL counts as shuffle on.
				if (mode != ShuffleMode.SEQUENTIAL)
				{
					offId = R.id.shuffle_mode_on;
				}
				
				MenuItem subItem = sm.findItem(offId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sm = item.getSubMenu();
			if (sm != null)
			{
				RepeatMode mode = getRepeatMode();
				int offId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK :
					{
						offId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS :
					{
						offId = R.id.repeat_mode_all;
						break;
					}

					default :
						break;
				}

				MenuItem subItem = sm.findItem(offId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the screen's own menu items and returns true for the ones it consumed. Anything left
	 * unprocessed, including the shuffle entries, goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track :
				Toast.makeText(Audio39567.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			// Saves the scroll row first so the rebuilt list can scroll back to it after the
			// expansion.
			case R.id.refresh :
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getString(R.string.Audio39567_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39567");
				Analytics.trackEvent("Audio", "Refresh", null);
				processed = true;
				break;

			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					String message = null;

					setRepeatMode(RepeatMode.ONE_TRACK, message);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					String message = null;

					setRepeatMode(RepeatMode.ALL_TRACKS, message);
					processed = true;
				}
				break;

			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					String message = null;

					setRepeatMode(RepeatMode.OFF, message);
					processed = true;
				}
				break;

			case R.id.shuffle_mode_on :
			{
				String message = null;

				setShuffleMode(ShuffleMode.SHUFFLE, message);
				break;
			}

			case R.id.shuffle_mode_off :
			{
				String message = null;
				
				setShuffleMode(ShuffleMode.SEQUENTIAL, message);
				break;
			}

			case R.id.stop :
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;

			// The shared text is "listening to" plus the player's now-playing text, and the URI
			// for remote items. Without a track in the player it falls back to this playlist's
			// current item, and finally to the label text.
			case R.id.share :
			{
				String retString = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						retString = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null)
					{
						boolean couldBeUrl = item1.isRemote();
						if (couldBeUrl)
						{
							if (retString.length() > 0)
							{
								retString += " ";
							}
								
							retString += item1.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// getNowPlayingText already wraps its text in the listening_to string.
					retString = getNowPlayingText(playlist.getCurrentItem());
				}

				if (retString.length() == 0)
				{
					retString = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
				}
				
				Intent intent = null;
 				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, retString);

				startActivity(intent);
				
				processed = true;
				break;
			}
		}
		
		if (!processed)
		{
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * The central gate. Controls, receivers and seeking act only when the player holds this
	 * screen's playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looked up lazily from the inflated controls. onStop nulls the title and seek bar so they are
	 * found again on the next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	private Playlist playlist;

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	private MetadataLoader playlistLoader;
	
	/**
	 * Created during construction on the main thread, so posted work runs there and may touch
	 * views.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;

	/**
	 * On connect it takes the service from the binder, redraws, and blinks the time if the player
	 * is paused on this playlist. It then reconciles playlists: an empty player receives this
	 * list, and a matching one is adopted as the shared instance. Next it consumes any pending
	 * autoplay, then updates both indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			refreshPlaybackUi();
			
			if (audioService != null && isPlayingPlaylist())
			{
				PlaybackState state = audioService.getState();
				if (state == PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist list = audioService.getPlaylist();
				
				// An empty player starts from this screen's playlist at position 0, with auto
				// resume off.
				if (list == null || list.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// Adopting the player's own instance means index and state changes made by the
					// player show directly in the list.
					if (playlist.isSamePlaylist(list))
					{
						playlist = list;
						
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)Audio39567.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(list);
						}
					}
				}
				
				// Same rule as refreshPlaylistAdapter: autoplay starts only when the player is
				// stopped, or paused on a different playlist.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					
					playFirstPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Once bound, the cache service runs mergeAndDelete on audio_cache.dat and then selects this
	 * screen's own cache file. On disconnect the loader reference is dropped too.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@SuppressWarnings("synthetic-access") 
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.setCurrentFile("Audio39567_cache.dat");
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	
	/**
	 * Runs while playing and re-posts itself every 1000 ms through the seek bar. It stops
	 * re-posting once the player is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int newProgress = audioService.getPosition();
				
				// A position of -1 means none is known. SeekBar clamps the value to its range, and
				// the time reads 0:00.
				if (newProgress != -1)
				{
					seekBar.setProgress(newProgress);
					setCurrentTime(TimeFormatter.format(newProgress));
				}
				else
				{
					seekBar.setProgress(newProgress);
					setCurrentTime("0:00");
				}
				
				// Only a playing player keeps the loop alive. A pause ends it until
				// refreshPlaybackUi posts it again.
				boolean playing = audioService.isPlaying();
				if (playing)
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}};

	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Redraws the whole control strip from the player. When the player holds this playlist it
	 * enables seeking, sets the maximum, time, title and buttons, and starts the progress loop.
	 * Otherwise it shows the idle state with the no-track title. It always re-reads the seek bar
	 * view first.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when it is missing or still the placeholder, so a
					// shown title such as an error message stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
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
					
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// User drags seek the player only while it holds this playlist. Changes made by
				// code, such as progress updates, are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
							boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
	
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0)
					{
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Play hands this playlist to the player and starts its current index. Pause and stop send the
	 * player's own actions. Previous and next go to the player when it holds this list, and
	 * otherwise only move the list's cursor. The shuffle button toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play request asks for index 0.
				playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getString(R.string.Audio39567_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39567");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// Without playback of this list, only the cursor moves and the rows redraw. Nothing
			// starts playing.
			if (isPlayingPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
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
				Toast.makeText(Audio39567.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(skipIntent);
			}
			else if (playlist != null)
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
				Toast.makeText(Audio39567.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				String message = getString(R.string.audio_shuffle_is_on);

				setShuffleMode(ShuffleMode.SHUFFLE, message);
			}
			else
			{
				String message = getString(R.string.audio_shuffle_is_off);
				
				setShuffleMode(ShuffleMode.SEQUENTIAL, message);
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Each press advances one step, and the toast names the new mode.
			RepeatMode repeatMode = getRepeatMode();
			
			switch (repeatMode)
			{
				case OFF :
				{
					String message = getString(R.string.repeating_current_song);

					setRepeatMode(RepeatMode.ONE_TRACK, message);
					break;
				}

				case ONE_TRACK :
				{
					String message = getString(R.string.repeating_all_songs);

					setRepeatMode(RepeatMode.ALL_TRACKS, message);
					break;
				}

				case ALL_TRACKS :
				{
					String message = getString(R.string.repeat_is_off);

					setRepeatMode(RepeatMode.OFF, message);
					break;
				}

				default :
					break;
			}
		}
	}

	/**
	 * Sets the current index, then checks that the adapter has an item there. It hands the whole
	 * playlist to the player and sends a PLAY request for the index. If the player is not bound
	 * yet, it binds with that same intent, and onServiceConnected redraws later.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		// The adapter is assumed to exist. A missing item at the index means nothing is sent to
		// the player.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (audioItem != null && audioService != null)
		{
			// the service plays its own copy of the playlist, so hand it over before every play
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			// Unbound means the UI is redrawn from onServiceConnected. Bound means it is redrawn
			// now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * A negative index, such as a row with no adapter position, is ignored.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		
		getEventName();
		getString(R.string.Audio39567_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39567");
	}
	
	/**
	 * Both time setters look up their view only once and then reuse it. Calls made before the
	 * controls exist do nothing.
	 */
	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and later comparisons
	 * still see the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The value is sent as MAX_AGE_MILLISECS; callers pass 86,400,000 for one day or 0. The
	 * manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long minTimeSecs)
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.action.LOAD", null, this, Audio39567_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39567_playlist.json");
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", minTimeSecs);

		startService(intent);
	}
	
	/**
	 * The manager reads the playlist to save from its static slot, so the slot is filled before
	 * the SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39567.PlaylistManager.action.SAVE", null, this, Audio39567_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39567_playlist.json");
		
		// Must come before startService so the manager sees this playlist when the request runs.
		Audio39567_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * True shows the pause button and hides play. False does the opposite.
	 */
	private void setPlayPauseVisible(boolean pause)
	{
		// Example: the player is playing another screen's playlist, so pause becomes false and
		// this screen shows the play button.
		pause = pause && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (pause)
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
			if (pause)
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
	 * Sequential and unknown modes reset the icon and use the secondary color. Shuffle keeps the
	 * icon and turns it to the primary color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL :
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
				}
				
				case SHUFFLE :
				{
					shuffleIndicator.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
				}
				
				default :
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Off and unknown modes show the plain repeat icon in the secondary color. ONE_TRACK and
	 * ALL_TRACKS end up in the primary color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF :
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
				}
				
				case ONE_TRACK :
				{
					// Repeat-one has its own icon. Repeat-all reuses the plain icon and differs
					// from off only in color.
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS :
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
				}
				
				default :
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Builds "Title (Album, Artist, Year)", skipping empty parts, and appends the URI for remote
	 * items. Example: title "Track", album "Album", artist "Artist" and no year give "Track
	 * (Album, Artist)". Without a title it uses the URI. The result is always wrapped in the
	 * listening_to string, even when empty.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
			
				// The parentheses appear only if at least one of album, artist or year is
				// non-empty.
				boolean gotAlbum = album != null && album.length() > 0, gotArtist = artist != null && artist.length() > 0, gotYear = year != null && year.length() > 0;
				if (gotAlbum || gotArtist || gotYear)
				{
					title += " (";

					if (gotAlbum)
					{
						title += album;
						if (gotArtist)
						{
							title += ", " + artist;
						}
						if (gotYear)
						{
							title += ", " + year;
						}
					}
					else if (gotArtist)
					{
						title += artist;
						if (gotYear)
						{
							title += ", " + year;
						}
					}
					else if (gotYear)
					{
						title += year;
					}
					
					title += ")";
				}
				
				// Remote items end with their URI after a space, so a shared link can be opened.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					
					title += item.uri;
				}
				
				nowPlayingText = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}
	
		// A null item still produces the listening_to string around an empty text.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
    /**
     * Handles the return from the write-settings screen. Granted continues with the storage check
     * if an action is still pending. Refused drops the pending action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
            // Matches the request code of the write settings request.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device with no TelephonyManager counts as a phone. One that reports PHONE_TYPE_NONE does
     * not.
     */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams cannot become
	 * system sounds, and a ringtone is refused on devices without a phone radio. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setTrackAs(int index, int type)
	{
		String state = Environment.getExternalStorageState();

		// Every failure path ends in a toast that names the sound type through getTypeLabel.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast
							.makeText(
								this
								, getString(R.string.unable_to_set_live_stream, getTypeLabel(type))
								, Toast.LENGTH_LONG)
							.show();
					}
					else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The folder travels with the item so the service can resolve asset paths,
						// as onPrepareDialog does.
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
						setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
					else
					{
						Toast
							.makeText(
								this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager type constants to labels and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		String label = null;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE :
			{
				label = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION :
			{
				label = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM :
			{
				label = getString(R.string.alarm_sound);
				break;
			}
			default :
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return label;
	}

	/**
	 * Expands the refresh action view to show progress. Before the menu exists, the request is
	 * kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction()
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
	 * Always clears the deferred request, so a menu created later does not start progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Makes the time visible again so a stop does not leave it hidden mid-blink. Nothing happens
	 * before the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
