/*
 * Shows a playlist of audio tracks in a RecyclerView under a music control bar, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. In
 * onCreate the playlist is either built at once from string-array resources or, when those
 * resources mark it expandable, requested from Audio39501_PlaylistManager, which answers with
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * three receivers, and onStop undoes each of those steps, so serviceBound, cacheBound and the
 * receiver fields must stay paired with those calls. Service broadcasts drive the seek bar, title
 * and play/pause buttons, while shuffle and repeat choices are kept in shared preferences and
 * pushed to both the local and the service playlist. Track context menus lead to ringtone setting
 * behind two permission steps, sharing, a track info dialog and cache operations.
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

/**
 * The activity passes itself to PlaylistAdapter for both adapter listener interfaces, so the
 * adapter can call back into onTrackClick and onCreateTrackContextMenu, and it handles the control
 * bar buttons through onClick.
 */
public class Audio39501
	extends AndromoActivity
	implements PlaylistAdapter.OnTrackClickListener,
				PlaylistAdapter.TrackClickListener,
				View.OnClickListener
{
	/**
	 * Background colour of the music control bar, set by applyThemeColors only when it receives a
	 * colour other than -1.
	 */
	private int toolbarColor;

	/**
	 * Named preferences file holding the shuffle and repeat modes; it is separate from
	 * getPreferences, which this activity uses for the list scroll index and player state.
	 */
	private static final String SHARED_PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
	/**
	 * Key for the shuffle mode, stored as the enum constant's name and read back with valueOf.
	 */
	private static final String SL_SHUFFLE_MODE = "PLAYLIST_MODE";


	private static boolean firstLaunch = true;

    /**
     * Shared by all instances of the activity; isAdEnabled asks it whether ads apply to this
     * screen.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Obtained in onCreate; every receiver of this class is registered on it in onStart and
	 * removed in onStop, so they only see broadcasts sent inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * Older cache file that the cache service merges and deletes when the cache connection is
	 * made.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Cache file the cache service is pointed at after that merge.
	 */
	private static final String CACHE_INDEX_FILENAME = "Audio39501_cache.dat";


	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Passed to AudioLabels.getLabel to build the fallback share text when no other share message
     * could be made.
     */
    int currentIndex = -1;

	/**
	 * Playlist shown in the list; it is replaced when the playlist manager reports a loaded or
	 * expanded list, and by the service's own playlist object when both hold the same tracks at
	 * connection time.
	 */
	private Playlist playlist;

	/**
	 * True when the track resources say the list must be expanded by the playlist manager rather
	 * than built directly; kept across recreation so onRestart and onStop know to reload or save
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu entry; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;


	/**
	 * URI of the last item whose track info could not be read; it is written from task callbacks,
	 * hence volatile, and isNewTrackInfo compares against it so a known bad live stream is not
	 * fetched again.
	 */
	volatile String lastBadHtml;
	private String statusText;

	/**
	 * True while the track info dialog is on screen; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog text, saved on rotation and reapplied when the dialog is
	 * prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog shows; it is parcelled into the
	 * saved state so the fetch can start again after recreation.
	 */
	AudioItem pendingItem;

	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Texts for the info dialog sections; showTrackInfo fills them, onPrepareDialog shows each
	 * non-empty one and onSaveInstanceState preserves them.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog and read in onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, matching the
	 * context menu group ids; -1 means nothing is pending. It also serves as the permission
	 * request code.
	 */
	private int pendingType = -1;
	/**
	 * Track index paired with pendingType; -1 when nothing is pending.
	 */
	private int pendingTrack = -1;

	/**
	 * Equals the ringtone menu group id, so the group id can be passed straight through as the
	 * request code and mapped back in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_TO_SET_RINGTONE = 1;


	/**
	 * Non-null exactly while registered with broadcastManager; onStart and onStop test it to avoid
	 * registering or unregistering twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;


	/**
	 * Follows the same registration rule as ringtoneReceiver, for playlist manager broadcasts.
	 */
	private PlaylistManagerReceiver playlistReceiver;


	/**
	 * Control bar views looked up lazily by id; titleView and seekBar are dropped in onStop, and
	 * titleView also in playTrack, so the next access looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * Refresh entry of the options menu, captured only when needRefresh keeps it; startRefresh and
	 * stopRefresh expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can start
	 * the progress once the menu item is there.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on the first showToast call and reused afterwards, so each message goes through the
	 * same Toast object.
	 */
	private Toast toast = null;

	/**
	 * Tint colours for the control bar; these defaults hold until applyColors replaces them from
	 * the theme or from applyThemeColors.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Set when a bind to the audio service is issued and cleared on unbind, so onStart does not
	 * bind again while a connection is still pending.
	 */
	private boolean bindRequested = false;

	/**
	 * Context menu group ids for the cache actions, handled in onContextItemSelected next to the
	 * literal group ids.
	 */
	private static final int DOWNLOAD_MENU_ID = 12;
	private static final int DOWNLOAD_STOP_MENU_ID = 13;
	private static final int DELETE_DOWNLOAD_MENU_ID = 19;

	/**
	 * Ids of the managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Delay between seek bar refreshes while a track plays.
	 */
	private static final int PROGRESS_UPDATE_PERIOD_MS = 1000;




	/**
	 * Keys in getPreferences for the first fully visible row, the playlist's current index and its
	 * player state; the repeat mode key belongs to the named file from getPrefs instead.
	 */
	private static final String SL_LIST_INDEX = "listIndex";
    private static final String SL_CURRENT_TRACK = "currentTrack";
    private static final String SL_AUDIO_STATE = "playerState";
    private static final String SL_REPEAT_MODE = "REPEAT_MODE";




	/**
	 * Class names come from a string array resource.
	 */
	@Override
    public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Ads on this screen depend on the shared helper's answer for the key "none".
	 */
	@Override
    protected final boolean isAdEnabled()
    {
		return activityHelper.isEnabled(this, "none");
    }


    @Override
	protected final String getActivityType() { return "Audio"; }






	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio39501_activity_title);
	}








	/**
	 * Runs the base reload first, then loads an ad into this screen's content ad container.
	 */
	@Override
	public final void reloadAds()
	{
		super.reloadAds();

		// Reload the ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The layout must contain the recycler view, since onCreate uses it without a null check, and
	 * the music_controls stub.
	 */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires up the controls, restores dialog and refresh state from savedState, then gets the
	 * playlist. If the playlist manager is already loading or expanding, no new request is made
	 * and the result arrives later through PlaylistManagerReceiver; otherwise the list is either
	 * requested from the manager or built at once from resources.
	 */
	@Override
	public void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);

		// Must exist before onStart, which registers all receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);


		setActivityTitle(R.string.Audio39501_activity_title);

		// The stub is replaced by the music_controls layout; with the inflated id set to NO_ID the
		// inflated root keeps the id from its own layout instead of taking one from the stub.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();

			if(inflated == null)
			{
				controls.setVisibility(View.GONE);
			}
		}


		// The buttons may already be cached, so they are looked up only when missing; every
		// listener is optional because any button may be absent from the inflated layout.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Get the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// This is a performance improvement when the content doesn't change
		// the size of the RecyclerView
		recyclerView.setHasFixedSize(true);


		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);

		// The manager must be attached before rows can be laid out; updateAdapter later also uses
		// it to restore the scroll position.
		recyclerView.setLayoutManager(layoutManager);


		// Records whether a track info dialog was open or being fetched before recreation; if so
		// the playlist load below asks for a max age of 0 instead of one day.
		boolean wasShowingTrackInfo = false;

		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			// The key spelling must match the one written in onSaveInstanceState.
			lastBadHtml = savedState.getString("LastBad7Html");

			// A parcelled pending item means the progress dialog was up, which counts as showing
			// track info for the load decision below.
			pendingItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			if (statusText != null)
			{
				// Puts the old status line back on the title view straight away, before the
				// service reconnects.
				setTitleText(statusText);
			}

			// Whether refresh progress was wanted; onCreateOptionsMenu replays it once the menu
			// exists.
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}


		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not replay the AutoPlayTrack
		// request; -1 means no track was asked for.
		if (intent != null && savedState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// pendingAutoPlay starts false on every creation; updateAdapter and the service connection
		// play track 0 only when it is true.
		pendingAutoPlay = false;


		// When the manager is idle this activity decides how to get the playlist; otherwise it
		// waits for the manager's broadcast.
		if (!Audio39501_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio39501_track_types,
				R.array.Audio39501_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				long maxAgeMS = 0;

				if (!showingTrackInfo && !wasShowingTrackInfo)
				{
					// One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. A restored info
					// dialog leaves maxAgeMS at 0 instead.
					maxAgeMS = 24 * 3600 * 1000;
				}

				// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
				// leads to expandPlaylist.
				loadPlaylist(maxAgeMS);
			}
			else
			{
				// A list that needs no expansion is built synchronously from the four string
				// arrays, so the adapter can be filled at once.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);

				expander.path = "Audio39501/playlist_342287_214224_39501";

				expander = expander.addTracks(this,
					R.array.Audio39501_track_files,
					R.array.Audio39501_track_titles,
					R.array.Audio39501_track_descriptions,
					R.array.Audio39501_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, so the new list starts in
				// the modes the user picked last.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				updateAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; after recreation the saved values stand.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39501_track_types,
					R.array.Audio39501_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion already in progress gets its progress indicator back; PLAYLIST_EXPANDED
			// later calls stopRefresh.
			if (Audio39501_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}


      	// Volume keys adjust the music stream while this screen is in front.
      	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is kept in a field.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

		// -1 makes applyColors take both tints from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Works out primaryColor and secondaryColor and tints the controls: play, pause, previous,
	 * next and the time and title texts get the primary colour, the shuffle and repeat indicators
	 * the secondary one. The value -1 means take the colour from the theme and any other value is
	 * used as is, so an opaque white, whose int value is also -1, is read as a request for the
	 * theme colour.
	 */
	private void applyColors(final int color)
	{
		if(color == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// Without a toolbar theme attribute the primary colour keeps its previous value.
			if(resId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, resId));
			}
		}
		else
		{
			primaryColor = color;
		}

		// Secondary starts as the primary colour and is only derived from the theme when the
		// toolbar theme exists.
		secondaryColor = primaryColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(resId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, resId), primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if(view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if(view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if(view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if(view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if(view != null)
		{
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if(view != null)
		{
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * pt colours the control bar background when it is not -1; st goes to applyColors, where -1
	 * again means the theme colours.
	 */
	@Override
	protected final void applyThemeColors(final int pt, final int st)
	{
		if(pt != -1)
		{
			toolbarColor = pt;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(st);
	}

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the playback and cache services and registers the three receivers; onStop reverses
	 * each step. refreshPlayer runs at the end, so if the service is not connected yet the
	 * controls show the idle state until onServiceConnected refreshes them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first has not connected yet.
        if (!serviceBound && !bindRequested)
        {
			bindRequested = true;

			// The START action and player type 0 travel with the bind intent.
			Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
								null,
								this,
								AudioService.class);


			intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no cache connection has been recorded.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


		//
		// Register to be notified of audio service state changes
		//
		if (serviceReceiver == null)
		{
			// State, position, now playing text, track and error broadcasts all go to
			// AudioServiceReceiver, which ignores them unless the service is playing this
			// activity's playlist.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

		//
		// Register to be notified about ringtone and playlist operations
		//
		if (ringtoneReceiver == null)
		{
			// Results of SetRingtoneService, which setRingtone starts.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Answers to the LOAD, EXPAND and SAVE requests sent to the playlist manager.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayer();
	}

	/**
	 * Coming back from the background, an expandable list is brought up to date: if the manager
	 * last expanded it, it is expanded again; if the manager last saved it, it is reloaded with a
	 * one-day maximum age. Any other status leaves the list as is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// The ad refresh happens only for expandable lists.
			AdManager.refresh();

			PlaylistStatus status = Audio39501_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMS = 24 * 3600 * 1000;
				loadPlaylist(maxAgeMS);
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
	 * Saves the scroll position and current track every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding; an expansion started
		// by expandPlaylist carries SAVE_AFTER_EXPANDING and saves on its own.
		if (playlistExpandable && !Audio39501_PlaylistManager.isSavingOrExpanding(this))
		{
			requestSave();
		}

		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, and the background loop
		// checks isCancelled between items.
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

        // Unbinding also resets bindRequested, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

		// Each receiver is unregistered and nulled so onStart can register a fresh one.
		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next use look them up again; refreshPlayer also
		// treats a null titleView as a reason to take the title from the service.
		titleView = null;
		seekBar = null;


      	// Collapses any refresh progress and clears the remembered request.
      	stopRefresh();
	}

	/**
	 * Cancels any track info fetch and stops the blink timer before the base class tears down;
	 * audioService is cleared because the connection is released in onStop.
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
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate under the same spelling. The scroll offset
	 * is read from the live dialog only while it shows; otherwise nothing is written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);

		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Asks the playlist manager to rebuild the list from the track resources. A playlist with the
	 * same path and modes but no tracks is stored with the manager first, then the EXPAND intent
	 * carries the four array resource ids and the file name, with SAVE_AFTER_EXPANDING set. The
	 * answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and startRefresh
	 * shows progress until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio39501_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);

		// The path must be the same string onCreate uses for the directly built list.
		expander.path = "Audio39501/playlist_342287_214224_39501";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = this.getClass().getName();

		Audio39501_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio39501_track_files);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio39501_track_titles);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio39501_track_descriptions);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio39501_track_types);

		// Same file name as in loadPlaylist and requestSave, so all three operate on one stored
		// list.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
			"Audio39501_playlist.json");

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);


		startRefresh();

	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved first visible row and finally handles a pending auto-play. Without a playlist
	 * or a connected service the auto-play request is left for onServiceConnected.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;


		// This view will define what an item in the RecyclerView looks like
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_audio39501));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore previous scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Saved by savePosition; 0, the top row, when nothing was saved.
			int listIndex = prefs.getInt(SL_LIST_INDEX, 0);

        	if (layoutManager != null)
        	{
				layoutManager.scrollToPosition(listIndex);
			}
		}

    	if (playlist != null && audioService != null)
    	{
        	boolean sameList;

			// The condition reads stopped OR (paused AND another list), since && binds tighter
			// than ||. With autoPlayTrack 3: a stopped service plays track 3, a service paused on
			// another list plays 3, and a service paused on this list is left alone; in each case
			// the request is cleared.
			if (autoPlayTrack >= 0)
			{
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
        	else if (pendingAutoPlay)
        	{
            	sameList = playlist.isSamePlaylist(audioService.getPlaylist());

            	if (audioService.isStopped() ||
                	audioService.isPaused() && !sameList)
            	{
                	playTrack(0);
            	}
        	}
			else
			{
				// With no auto-play request the method returns here, so pendingAutoPlay is left
				// untouched.
				return;
			}

        	pendingAutoPlay = false;
    	}
	}

	/**
	 * Negative positions are ignored; any other row starts playback and records a Play analytics
	 * event.
	 */
	@Override
	public final void onTrackClick(final int position)
	{
		if (position < 0)
			return;

		playTrack(position);


		Audio39501.getEventName();
		getString(R.string.Audio39501_activity_title);
		Analytics.trackEvent("Audio",  "Play",  "Audio39501");
	}

	/**
	 * Plays the track at the given position in the recycler view.
	 *
	 * @param position is the index of the item that user picked in the list.
	 */
	private void playTrack(final int position)
	{
		// The local cursor moves even when the service is not connected, so a later Play press
		// starts from this row.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}


		// The item is read through the adapter; without an item or a connected service nothing is
		// started.
		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}

		if (item == null || audioService == null)
		{
			return;
		}


		// The service gets the whole playlist first, with startPosition reset to 0 and auto-resume
		// turned off, then a play intent naming the index.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);


		Intent intent = new Intent(audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);

		startService(intent);


		// Forces setTitleText to look the title view up again.
		titleView = null;

		// If the service is not bound yet the same play intent is used to bind, and refreshPlayer
		// runs once onServiceConnected arrives.
		if(!serviceBound)
		{
			bindRequested = true;


			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlayer();
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator and persists the
	 * mode name with a synchronous commit. A null or empty message shows no toast, which is how
	 * the menu path stays silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatButton(mode);


		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Audio39501.SL_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local list and reshuffles it when shuffling. The service's list gets
	 * the same mode; it is shuffled only when its order differs from the local list or there is no
	 * local list, so a list already in the same order is left as is. The mode is then shown and
	 * saved the same way as the repeat mode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleButton(mode);


		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Audio39501.SL_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The saved name wins, and because the lookup defaults to OFF, the fallbacks to the playlist,
	 * the service and OFF are reached only when getPrefs returns null. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeat = Playlist.RepeatMode.valueOf(
				prefs.getString(Audio39501.SL_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Same rule as getRepeatMode, with SEQUENTIAL as the default name; an unknown stored name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffle = Playlist.ShuffleMode.valueOf(
				prefs.getString(Audio39501.SL_SHUFFLE_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1 because no row is fully visible, for example on an empty list; the player state and
	 * current index are added when a playlist exists.
	 */
	private void savePosition()
	{
    	if (layoutManager == null)
        	return;

		int listIndex =
			layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == -1)
		{
			listIndex = 0;
		}

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(SL_LIST_INDEX, listIndex);

				if (playlist != null)
				{
					editor.putString(SL_AUDIO_STATE, playlist.playerState.name());
					editor.putInt(SL_CURRENT_TRACK, playlist.getCurrentIndex());
				}

                editor.commit();
            }
        }
	}

	/**
	 * Keeps or removes the share and refresh entries. refreshItem is captured only here, so a
	 * refresh requested earlier through startRefresh is started now; when needRefresh is false
	 * refreshItem is set to null, so startRefresh and stopRefresh leave the menu alone.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

        	if (startProgressWhenReady)
        	{
	        	startRefresh();
        	}
		}
		else
		{
			refreshItem = null;

            menu.removeItem(R.id.refresh);
		}

        // The base helper receives the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio entries that match the current modes each time the menu is prepared. Any
	 * shuffle mode other than SEQUENTIAL counts as on; a repeat mode other than ALL_TRACKS or
	 * ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem parentItem = null;
		MenuItem item = null;
		SubMenu subMenu = null;

		parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null)
		{
			subMenu = parentItem.getSubMenu();
			if (subMenu != null)
			{
				int resId = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
				{
					resId = R.id.shuffle_mode_on;
				}

				item = subMenu.findItem(resId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null)
		{
			subMenu = parentItem.getSubMenu();
			if (subMenu != null)
			{
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				item = subMenu.findItem(resId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

    	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll position before expandPlaylist replaces the list. Share prefers the
	 * service's now playing text and remote URI, then the local current item, and finally a label
	 * for currentIndex. The shuffle entries leave handled false, so the base implementation also
	 * receives them; the repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;


		switch (item.getItemId())
		{
			case R.id.refresh:
				{
					handled = true;

                	savePosition();

                	expandPlaylist();


					Audio39501.getEventName();
					getString(R.string.Audio39501_activity_title);
					Analytics.trackEvent("Audio",  "Refresh",  "Audio39501");


					Analytics.trackEvent("Audio", "Refresh", null);
				}
				break;

			case R.id.goto_current_track:
				{
					handled = true;

					Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.share:
				{
					String message = "";

					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						// The no_track placeholder is never shared as a title.
						if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, title);
						}

						AudioItem currentItem =
							audioService.getCurrentItem();
						// Only remote items add their URI, separated by a space when a title came
						// first.
						if (currentItem != null && currentItem.isRemote())
						{
							if (message.length() > 0)
							{
								message += " ";
							}

							message += currentItem.uri;
						}
					}
					else if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							message = buildShareText(playlist.getCurrentItem());
						}
					}

					if (message.length() == 0)
					{
						message = getString(R.string.listening_to,
							AudioLabels.getLabel(this, currentIndex));
					}


					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent);

					handled = true;
				}
				break;

			// The stop action is sent to the service as a started command.
			case R.id.stop:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
					}

					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				{
					if (playlist != null)
					{
						handled = true;
						setRepeatMode(Playlist.RepeatMode.OFF, null);
					}
				}
				break;

			case R.id.repeat_mode_all:
				{
					if (playlist != null)
					{
						handled = true;
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					}
				}
				break;

			case R.id.repeat_mode_single:
				{
					if (playlist != null)
					{
						handled = true;
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					}
				}
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}






	/**
	 * True only when the service is connected and its playlist holds the same tracks as this
	 * activity's; most playback UI updates are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id picks the action and the item id carries the track index, which
	 * onContextItemSelected reads back. Group 6 offers track info, Menu.FIRST (1) the ringtone
	 * only on devices with cellular service, 2 notification sound, 3 alarm and 4 share, each
	 * behind its allow flag. An invalid index gets no entries at all.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index)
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

			if (ringtoneAllowed)
			{
    			if (hasCellular())
				{
    				menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
    			}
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
	 * For the three sound groups the write-settings access is sought first when missing and the
	 * storage permission after it, with the group id carried through as the request type. Unknown
	 * groups set handled to false so the base class can act on them.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		boolean handled = false;
		int index = menuItem.getItemId();

		// -1 is never treated as a track index.
		if (index != -1)
		{
			handled = true;

			switch (menuItem.getGroupId())
			{
				case Menu.FIRST:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}
					break;

				case 4:
					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);

							if (item != null)
							{
								String message = buildShareText(item);

								// Falls back to a label for currentIndex when buildShareText gives
								// an empty message.
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to,
										AudioLabels.getLabel(this, currentIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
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
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}


						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							item.type.isLiveStream();

                            // Storing the item first lets onPrepareDialog start the matching fetch
                            // when the progress dialog appears.
                            pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);

						// Only download if it isn't a live stream
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from IdGenerator,
							// because PendingIntent.getService with an equal intent and the same
							// code returns the existing one without its new extras.
							int requestCode = IdGenerator.next();
							Playlist queuePlaylist = playlist;

							String title = item.title;


							// The play intent carries the track index, player type, playlist id,
							// manager prefix and title, plus a second PendingIntent that loads the
							// saved playlist file, and is handed to the cache service as the
							// auto-play intent.
							Intent playIntent = new Intent(
								"com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
								null,
								this,
								AudioService.class);

							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

							if (queuePlaylist != null)
							{
								playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", queuePlaylist.id);
							}

							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
								Audio39501_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
							}

							Intent listIntent =
								Audio39501_PlaylistManager.createLoadIntent(this,
									"Audio39501_playlist.json");
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
									IdGenerator.next(), listIntent, 0));


							PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode,
								playIntent,
								0);

							if (pendingIntent != null)
							{
								// With the cache service bound the download is requested directly;
								// otherwise the same request is sent as a DOWNLOAD command with
								// AUTOPLAY set.
								if(cacheService != null)
								{
									cacheService.download(item.uri,
										false,
										true,
										pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent(
										"com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(downloadIntent);
								}


								Audio39501.getEventName();
								getString(R.string.Audio39501_activity_title);
								Analytics.trackEvent("Audio",  "Play",  "Audio39501");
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

				// Plain download without auto-play; live streams and items that are not
				// downloadable are skipped.
				case DOWNLOAD_MENU_ID:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);

						// Only download if it isn't a live stream
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.downloadUrl(item.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;

				// Stopping a download needs the bound cache service; without it this entry has no
				// effect.
				case DOWNLOAD_STOP_MENU_ID:
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;

				// Groups 14 and 15 both play the track and record a Play event.
				case 14:
					{
						playTrack(index);

						Audio39501.getEventName();
						getString(R.string.Audio39501_activity_title);
						Analytics.trackEvent("Audio",  "Play",  "Audio39501");
					}
					break;

				case 15:
					{
						playTrack(index);

						Audio39501.getEventName();
						getString(R.string.Audio39501_activity_title);
						Analytics.trackEvent("Audio",  "Play",  "Audio39501");
					}
					break;

				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing.
				case 16:
					// Are we currently playing this playlist?
					if(audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if(samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getPauseAction(),
														null,
														this,
														audioService.getClass());

							startService(intent);
						}
					}
					break;

				case 17:
					// Are we currently playing this playlist?
					if(audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if(samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getStopAction(),
														null,
														this,
														audioService.getClass());

							startService(intent);
						}
					}
					break;

				// Resets saved progress: the service's current track is also seeked to 0 without
				// starting playback, while any other track only has its cached progress set to 0
				// when the cache service is bound. The rows are redrawn only if something was
				// reset.
				case 18:
					{
						boolean matchingPlaylists = false;
						boolean reset = false;

						if (audioService != null && playlist != null)
						{
							matchingPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());

							if (matchingPlaylists && playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);

								// Set the service to the beginning of this track, but don't
								// start playing
								audioService.seekTo(0);

								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(index), 0);
								}

								reset = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);

								reset = true;
							}

							if (reset)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				// Deletes the cached file directly, or through a DELETE command when the cache
				// service is not bound.
				case DELETE_DOWNLOAD_MENU_ID:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCached(item.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);

								startService(intent);
							}
                        }
					}
					break;


				default:
					handled = false;
					break;
			}
		}

		return handled || super.onContextItemSelected(menuItem);
	}















	/**
	 * Stores the request, then either shows a rationale dialog, asks for WRITE_EXTERNAL_STORAGE
	 * with which as the request code, or, when already granted, sets the sound at once. Example:
	 * which 2 with the permission granted calls setRingtone(index, TYPE_NOTIFICATION) and clears
	 * both pending fields.
	 */
	private void requestStoragePermission(final int which, final int index)
	{
		pendingType = which;
		pendingTrack = index;

		final int permissionStatus =
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);


		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog,
							final int button)
						{
							switch(button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from pendingType at the moment OK
									// is pressed, so it still names the chosen sound type.
									ActivityCompat.requestPermissions(
										Audio39501.this,
										new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingType);
									break;

								// Declining or any other button drops the pending request.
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
						public void onCancel(final DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					which);
			}
		}
		else
		{
			switch (which)
			{
				case REQUEST_PERMISSION_TO_SET_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button constant it
	 * receives.
	 */
	private void showPermissionDialog(final String message,
		final DialogInterface.OnClickListener onClickListener,
		final DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Request codes 1 to 3 are the sound types from requestStoragePermission; on a grant the sound
	 * is set for pendingTrack. An empty grantResults array counts as a refusal, and the pending
	 * fields are cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_PERMISSION_TO_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}

		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_TO_WRITE_SETTINGS = 50;

	/**
	 * Keeps the pending request and, on OK, opens the system screen where write-settings access
	 * for this package can be granted; onActivityResult then continues to the storage permission
	 * step.
	 */
	private void requestWriteSettings(final int which, final int index)
	{
		pendingType = which;
		pendingTrack = index;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog,
					final int button)
				{
					switch(button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(
									android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
								startActivityForResult(intent,
									REQUEST_PERMISSION_TO_WRITE_SETTINGS);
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
				public void onCancel(final DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			});
	}

	/**
	 * Below Android 6.0 (M) there is no per-app write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}




    /**
     * Can be called from a task callback, so it clears the task references at once and posts the
     * dialog work to the main handler. With stream metadata the title gains the song title after
     * two line separators, and the listener block lists status, current and unique listeners, peak
     * and maximum listeners and bitrate on separate lines. Artist, album and year are always
     * blanked here, so those dialog sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item,
		final StreamMetadata metadata)
    {
		infoTask = null;
		pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Both null and the shared empty metadata, compared by identity, fall back to
                    // the plain title and no listener block.
                    if(metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                    	String lineSeparator = System.getProperty("line.separator");
                        // Example: title T with song title S becomes T, two line separators, then
                        // S; an empty song title leaves just T.
                        if(metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle =
                                item.title + lineSeparator + lineSeparator +
                                metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast =
                            getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";


                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

					// A fetch that returned null has already stored this URI in lastBadHtml, so it
					// is counted as invalid.
					if (isNewTrackInfo(item.uri))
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
	 * False for a null URI or for the URI that failed last; with no failure recorded, every
	 * non-null URI counts as new.
	 */
	private boolean isNewTrackInfo(final String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Builds each managed dialog once; later showings reuse it and only onPrepareDialog runs
	 * again. Both ways of closing the info dialog clear showingTrackInfo, which
	 * onSaveInstanceState and onPrepareDialog depend on.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId)
	{
		Dialog dialog;

		switch (dialogId)
		{
			case DIALOG_SHOW_TRACK_INFO:
				{
					LayoutInflater factory =
						LayoutInflater.from(this);

					trackInfoView =
						factory.inflate(R.layout.audio_track_info, null);

					dialog =
						new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog,
										final int which)
									{
										showingTrackInfo = false;
									}
								}
							)
	                        .setOnCancelListener(
	                            new DialogInterface.OnCancelListener()
	                            {
	                                @Override
	                                public void onCancel(final DialogInterface dialog)
									{
											showingTrackInfo = false;
									}
								}
							)
							.create();
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					dialog = new ProgressDialog(this);

					((ProgressDialog) dialog).setMessage(getString(
						R.string.getting_track_info));
					((ProgressDialog) dialog).setIndeterminate(true);

					// With a running task, cancelling stops it, drops the pending item and removes
					// the dialog; without one only the cancel itself happens.
					dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
                                if(infoTask != null)
                                {
                                    infoTask.cancel(true);
									infoTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
							}
						}
					);
				}
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog, each of the five sections shows its heading, divider and text only when
	 * its text is non-empty, and the title falls back to track_has_no_title. For the progress
	 * dialog it starts the fetch that fits the pending item, whose result reaches showTrackInfo,
	 * which removes the progress dialog and opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_SHOW_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(
					R.id.title_text);
				if(textView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
                    	textView.setText(trackInfoArtist);
                    	textView.setVisibility(View.VISIBLE);
					}
                }
                else
                {
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
                    	textView.setVisibility(View.GONE);
					}
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
                    	textView.setText(trackInfoAlbum);
                    	textView.setVisibility(View.VISIBLE);
					}
                }
                else
                {
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
                    	textView.setVisibility(View.GONE);
					}
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
                    	textView.setText(trackInfoYear);
                    	textView.setVisibility(View.VISIBLE);
					}
                }
                else
                {
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
                    	textView.setVisibility(View.GONE);
					}
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
                    	textView.setText(trackInfoShoutcast);
                    	textView.setVisibility(View.VISIBLE);
					}
                }
                else
                {
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
                    	textView.setVisibility(View.GONE);
					}
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
                    	textView.setText(trackInfoDescription);
                    	textView.setVisibility(View.VISIBLE);


						final ScrollView scroll =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null)
						{
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once could be clamped to the old content height.
							scroll.post(new Runnable()
							{
								@Override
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
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
                }
            }
		}
		else if(dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem itemCopy = pendingItem;

            if(itemCopy != null)
            {
                // A live stream is fetched only if its URI did not fail last time; a known bad one
                // goes straight to the dialog with empty metadata.
                if(itemCopy.type.isLiveStream())
                {
                    if(isNewTrackInfo(itemCopy.uri))
                    {
                        pendingItem = itemCopy;

						MetadataFetchTask newTask = new MetadataFetchTask(new TrackInfoTask.Listener()
			            {
                            @Override
                            public void onTrackInfo(final StreamMetadata metadata)
                            {
                                // A null result records the URI as bad before the dialog is shown.
                                if (metadata == null) lastBadHtml = itemCopy.uri;
                                showTrackInfo(itemCopy, metadata);
                            }
                        });

						infoTask = newTask;
						newTask.execute(itemCopy.uri);
                    }
                    else
                    {
                        showTrackInfo(itemCopy, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = itemCopy;

					TrackInfoTask.Listener taskComplete =
						new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final StreamMetadata metadata)
                        {
                            showTrackInfo(itemCopy, metadata);
                        }
                    };

                    // Assets are opened through the asset manager, prefixed with the playlist
                    // folder when one is set; for example folder "audio" and URI "track.mp3" give
                    // "audio/track.mp3". Other items are read by FileMetadataTask from their URI.
                    if(itemCopy.isAsset())
                    {
						AssetInfoTask newTask =
							new AssetInfoTask(taskComplete);
						infoTask = newTask;

						try
						{
							String trackUrl = itemCopy.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder))
							{
								trackUrl = folder + "/" + trackUrl;
							}

							newTask.execute(getAssets().openFd(
								trackUrl));
						}
						catch (IOException ex)
						{
							// An asset that cannot be opened is recorded as bad, and the info
							// dialog is shown straight away without a fetch.
							ex.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										lastBadHtml = itemCopy.uri;

										showingTrackInfo = true;

										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
                    }
                    else
                    {
						FileMetadataTask newTask = new FileMetadataTask(taskComplete);
						infoTask = newTask;
						newTask.execute(itemCopy.uri);
                    }
                }
            }
            else
            {
				// Without a pending item the progress dialog is removed and the case is logged to
				// analytics.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}

				Analytics.trackEvent("Audio",  "Show Track Info",
					"Error (AudioItem null)");
            }
        }
	}

	/**
	 * On return from the write-settings screen, a pending sound request moves on to the storage
	 * permission step if access is now granted; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
		final int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_PERMISSION_TO_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if (pendingType != -1 && pendingTrack != -1)
				{
					requestStoragePermission(pendingType, pendingTrack);
				}
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}




	/**
	 * Answers true unless the telephony service reports PHONE_TYPE_NONE, so a device without a
	 * TelephonyManager counts as cellular.
	 */
	private boolean hasCellular()
	{
		boolean hasCellular = true;


		// Many tablets have no cellular service -- Wi-Fi only
		// The phone type will be 0 in this case
		TelephonyManager mgr = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);

		if (mgr != null)
		{
			int phoneType = mgr.getPhoneType();

 			// no cellular avail if a non-cellular device
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasCellular = false;
			}
		}

		return hasCellular;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and a ringtone is only set on a cellular device; each failure
	 * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
	 * the RingtoneManager type, and reports back through SetRingtoneReceiver.
	 */
	private void setRingtone(final int index, final int type)
	{
		// Make sure the external storage is writeable
		boolean mediaAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
		    mediaAvailable = true;
		}


		// external storage must be available
		if (mediaAvailable)
		{
			// needs to be play list
			if (playlist != null)
			{
				final AudioItem item;


				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}


				// needs to have current track
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								typeLabel(type)),
							Toast.LENGTH_LONG).show();

						return;
					}

					// Notification and alarm sounds need no cellular service; only TYPE_RINGTONE
					// does.
					if (hasCellular() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage,
				typeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String typeLabel(final int type)
	{
		String typeStr = "";

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeStr = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeStr = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeStr = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeStr;
	}

	/**
	 * Builds the title followed by optional details in parentheses, in the order album, artist,
	 * year, separated by commas. Examples: album A and year Y give "T (A, Y)", artist R alone
	 * gives "T (R)", no details give "T". Remote items append a space and their URI, an item
	 * without a title shares only its URI, and the result is wrapped in the listening_to string.
	 */
	private String buildShareText(final AudioItem audioItem)
	{
		String message = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					message = title + " (";

					if (hasAlbum)
					{
						message += album;

						if (hasArtist)
						{
							message += ", " + artist;
						}

						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasArtist)
					{
						message += artist;

						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasYear)
					{
						message += year;
					}

					message += ")";
				}
				else
				{
					message = title;
				}

				if (audioItem.isRemote())
				{
					if (message.length() > 0)
					{
						message += " ";
					}

					message += audioItem.uri;
				}
			}
			else
			{
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					message = audioItem.uri;
				}
			}
		}


		return getString(R.string.listening_to, message);
	}

	/**
	 * Play hands the local list to the service and plays its current index, or 0 without a list.
	 * Previous and next go through the service when it plays this list; otherwise they only move
	 * the local cursor and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF, with a toast for each step.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());

				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

				startService(intent);

				Audio39501.getEventName();
				getString(R.string.Audio39501_activity_title);
				Analytics.trackEvent("Audio",  "Play",  "Audio39501");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass()));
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(),
					null, this, audioService.getClass()));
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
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
		else if (id == R.id.indicator_repeat)
		{
			switch (getRepeatMode())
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

	@Override
	protected void onUserLeaveHint()
	{
	}



	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String which = intent.getAction();
			if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(which))
			{
				"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(which);
			}
		}
	}






	/**
	 * A loaded or expanded list replaces the local one but keeps the modes read before the swap,
	 * is synced to the service, redrawn, and given to the service when the service had no list or
	 * the old one. A loaded list is saved again; an expanded one is not, because the expand
	 * request already asked the manager to save. PLAYLIST_NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String which = intent.getAction();
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(which))
			{
				Playlist loadedPlaylist = null;

				// Computed against the old playlist before it is replaced; also true when the
				// service has no playlist yet.
				boolean samePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));

				// Read before the swap so the new list inherits the current modes rather than
				// whatever modes it was loaded with.
				Playlist.RepeatMode previousRepeat = getRepeatMode();
				Playlist.ShuffleMode previousShuffle = getShuffleMode();

				loadedPlaylist = Audio39501_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = previousRepeat;
					playlist.shuffleMode = previousShuffle;

					// syncServicePlaylist compares against the playlist field, which at this point
					// already holds loadedPlaylist.
					syncServicePlaylist(playlist);

					updateAdapter();

					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					requestSave();


					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}


					refreshPlayer();

					// A paused track of this list makes the time display blink again after the
					// reload.
					if(audioService != null &&
						isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(which))
			{
				expandPlaylist();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(which))
			{
				Playlist loadedPlaylist = null;

				boolean samePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));


				Playlist.RepeatMode previousRepeat = getRepeatMode();
				Playlist.ShuffleMode previousShuffle = getShuffleMode();

				loadedPlaylist = Audio39501_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = previousRepeat;
					playlist.shuffleMode = previousShuffle;

					syncServicePlaylist(playlist);

					updateAdapter();

					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());


					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}


				// Ends the refresh progress whether or not a list came back.
				stopRefresh();
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(which))
			{
			}
			else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.broadcast.ERROR".equals(which))
			{
				String code =
					intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");

				if (code != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only a failed
					// expansion changes the UI, by ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefresh();
							break;

						case ERROR_SAVING:
							// continue with what we have...
							break;

						case ERROR_LOADING:
							// continue with what we have...
							break;

						default:
							// nothing else currently handled
							break;
					}
				}
			}
		}
	}



	// --------------------------------------------------------------------------------
	// State
	// --------------------------------------------------------------------------------

	// Options Menu State
	private boolean ringtoneAllowed = false;
	/**
	 * Gates for context menu entries, checked both when the menu is built and when an entry is
	 * chosen: ringtone, notification and alarm start off, sharing starts on.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Next visibility the blink timer applies to the current time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share entry is kept.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * there.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Track index from the launching intent; -1 means none, and it is reset to -1 once handled.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to play track 0 once a service and playlist are ready.
	 */
	private boolean pendingAutoPlay;




	// --------------------------------------------------------------------------------
	// Broadcast Receiver for AudioService Notifications
	// --------------------------------------------------------------------------------

	/**
	 * Handler for notifications (broadcasts) from the music service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
    	/**
    	 * Every broadcast is ignored unless the service is playing this activity's list. A state
    	 * change updates the buttons and blinking, a position change the seek bar and time, a now
    	 * playing change the title, and an error message replaces the title.
    	 */
    	@Override
    	public void onReceive(final Context context, final Intent intent)
		{
            String which = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

            //
            // A state change has occurred... update the UI to reflect the new state
            //
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(which))
			{
				String stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and name a PlaybackState constant, since valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Paused shows the play button and blinks the time; Playing refreshes the
                    // player, which posts the progress updater again while playing.
                    case Paused:
						updatePlayButtons(false);

                        // indicate file is paused
						startBlink();
						break;

					case Playing:
						refreshPlayer();

						updatePlayButtons(true);

						// indicate file is playing
						stopBlink();
						break;

					// Preparing shows the new title and rewinds the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						// indicate file is preparing
						stopBlink();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						// indicate end of track
						resetProgress();

						updatePlayButtons(false);

						// indicate file is stopped
						stopBlink();

						// A stopped track blanks the title unless it already reads no_track.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					default:
						break;
                }

               	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(which))
            {
                if(seekBar != null)
                {
                    // The position becomes the seek bar progress directly and is formatted by
                    // TimeFormatter for the time text; a missing extra reads as 0.
                    int progress =
                    	intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(which))
            {
            	String nowPlaying = intent.getStringExtra(
                	"com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                	if (audioService.getState() == AudioService.PlaybackState.Stopped)
                	{
                		if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
                		{
                			nowPlaying = "";
                		}
                	}
                }

                setTitleText(nowPlaying);
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(which))
            {
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(which))
            {
            	String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
            	if(errorMessage != null)
                {
					setTitleText(errorMessage);
                }
			}
		}

	}


	/**
	 * Non-null while registered, like the other receivers.
	 */
	private AudioServiceReceiver serviceReceiver;






	// --------------------------------------------------------------------------------
	// Make sure we can connect to our background audio service
	// --------------------------------------------------------------------------------

	private AudioService audioService;



	/**
	 * Helper for connecting to, and keeping up with, the music player service
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// After the reference is taken, the player is refreshed and a paused track of this list
		// starts blinking. The playlists are then reconciled: a service with no or an empty list
		// gets this activity's list, and a service list with the same tracks replaces the local
		// one, so both then use one object and one current index. The indicators are refreshed
		// last.
		@Override
		public final void onServiceConnected(final ComponentName name,
								  final IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlayer();

			if (audioService != null && isPlayingPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();

				if (state == AudioService.PlaybackState.Paused)
				{
					// indicate file is paused
					startBlink();
				}
			}


			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
        		if(servicePlaylist == null || servicePlaylist.size() == 0)
        		{
		    		audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
        		}
        		else
        		{
        			// only adopt the service playlist if it has the same tracks as ours
					if(playlist.isSamePlaylist(servicePlaylist))
					{
			    		playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}



				// An AutoPlayTrack index from the launching intent is handled once, as in
				// updateAdapter, and then cleared, so a later rebind does not replay it.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;

					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					// Here track 0 is played whatever the service state.
					playTrack(0);

					pendingAutoPlay = false;
				}
			}


			// The indicators are refreshed after the reconciliation so they show the saved modes.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};



	// -------------------------------------------------------------------------
	// Loops to update UI periodically
	// -------------------------------------------------------------------------

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current time text between visible and invisible; nothing flips while
        // the view has not been looked up.
        @Override
        public void run()
        {
            if(Audio39501.this.currentTimeView != null)
            {
                if(Audio39501.this.blinkVisible)
                {
                    Audio39501.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio39501.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio39501.this.blinkVisible = !Audio39501.this.blinkVisible;
            }
        }
    });

	private java.lang.Runnable progressUpdater = new java.lang.Runnable()
	{
		@Override
		public void run()
		{
			// Copies the service position to the seek bar and time text, showing 0:00 when the
			// position is -1, and reposts itself after PROGRESS_UPDATE_PERIOD_MS only while the
			// service is playing, so the loop ends by itself on pause or stop. refreshPlayer posts
			// it again whenever it runs during playback.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int progress = audioService.getPosition();
					if(progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_PERIOD_MS);
					}
				}
			}
		}
	};

	/**
	 * Brings the download cache state of each playlist item in line with
	 * the files on disk and the player state.
	 */
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio39501 activity;

		/**
		 * The rows are redrawn only if the background pass changed some cache state and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean refreshed = (Boolean) result;

			if (!isCancelled() && refreshed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Reconciles each item's cache entry with the disk and the player. An entry marked saved
		 * is unmarked when keeping downloads is off or its file is gone; a DOWNLOADED entry
		 * becomes saved when kept and present, and otherwise goes back to NONE. With the service
		 * connected it also starts downloads of QUEUED entries when auto download is on, moves
		 * PLAYING or STREAMING entries that are not the current track to STOPPED, and marks the
		 * current track STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean refreshed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist the rows are compared against AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = samePlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							boolean matches =  item.isSameAs(currentItem);


							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.cached)
								{
									if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setSaved(url, false);
										refreshed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setSaved(url, true);
									}
									else
									{
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}

									refreshed = true;
								}


								CacheItem.CacheState state = cacheItem.state;
								if (autoQueue && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadUrl(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !matches))
								{
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									refreshed = true;
								}
							}


							if (samePlaylist && matches)
							{
								if(activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									refreshed = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									refreshed = true;
								}
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.cached)
								{
									if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setSaved(url, false);
										refreshed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setSaved(url, true);
									}
									else
									{
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}

									refreshed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// refreshed tells onPostExecute whether a redraw is needed.
			return new Boolean(refreshed);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}



	/**
	 * Bound cache service, used directly for downloads, deletes and progress when present;
	 * otherwise those requests go out as intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStateTask cacheStateTask;


	/**
	 * Helper for connecting to, and keeping up with, the
	 * music download service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The older cache file is merged and deleted first, and only then is the service pointed
		// at this activity's cache file.
		@Override
		public final void onServiceConnected(final ComponentName name,
											 final IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceRef.get();
    		cacheBound = true;

        	// set the name of the cache save file
        	cacheService.mergeAndDelete(CACHE_FILENAME);
        	cacheService.setCurrentFile(CACHE_INDEX_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Clears the bound flag and the metadata loader; cacheService keeps its reference.
			cacheBound = false;

			metadataLoader = null;
		}
	};



	private MetadataLoader metadataLoader;


	/**
	 * False without a cache service or for a null or empty name; otherwise the cache service
	 * resolves the name to a full path, which is checked on disk.
	 */
	private boolean cachedFileExists(final String path)
	{
		return cacheService != null && path != null && path.length() > 0 &&
			new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the
	 * service's current track selected when the tracks match.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// If the service already has a list that differs from the playlist field and does not hold
		// the same tracks as newPlaylist, the service is left alone. Otherwise the new list's
		// current index comes from the service: its own index if that still points at the playing
		// item, else the playing item's position in the new list, looked up by item and then by
		// URI. The service's state is copied onto the new list, which is then handed over with
		// startPosition 0; a service with no list simply receives it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// Example: the service list's index is 4 but its playing item sits at 7 in the
					// new list, so index becomes 7; an index is set on the new list only if
					// isValidIndex accepts it.
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}


	// ---------
	// UI METHODS
	// ---------
	private void loadPlaylist(final long maxAgeMS)
	{
		// Asks the playlist manager to load the stored list file, passing maxAgeMS along; the
		// answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.action.LOAD",
			null,
			this,
			Audio39501_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
			"Audio39501_playlist.json");

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

		startService(intent);
	}

	private void requestSave()
	{
		// The list to save is handed over through setCurrentPlaylist before the SAVE command is
		// started.
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39501.PlaylistManager.action.SAVE",
			null,
			this,
			Audio39501_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
			"Audio39501_playlist.json");

		Audio39501_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startRefresh()
	{
		// With the refresh menu item available its action view is expanded now; otherwise the
		// request is kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}

		startProgressWhenReady = true;
	}

	private void stopRefresh()
	{
		// Collapses the action view if present and always clears the remembered request.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	private void refreshPlayer()
	{
		// The seek bar is looked up on every call, and without one nothing happens. When the
		// service plays this list, seeking is enabled, the maximum comes from the duration,
		// position and total time are shown with 0:00 for -1, the title is refreshed when none is
		// shown yet, and the progress loop starts if playing. Otherwise everything returns to the
		// idle state with the no_track title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}

		if (audioService != null && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				{
					setTitleText(audioService.getNowPlayingText());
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

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_PERIOD_MS);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(final SeekBar bar, final int progress,
					final boolean fromUser)
				{
					// Only user drags seek, and only while this list is playing; the time text
					// follows the drag either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(final SeekBar bar)
				{
				}
			});

			updatePlayButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);

		updatePlayButtons(false);

		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTitleText(getString(R.string.no_track));

		stopBlink();

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}


	private void updatePlayButtons(final boolean useIndicator)
	{
		// Exactly one of play and pause is visible: pause only when useIndicator is true and the
		// service is playing this list.
		boolean playbackDisabled = useIndicator &&
			isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playbackDisabled)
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
			if (playbackDisabled)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private void updateShuffleButton(final Playlist.ShuffleMode mode)
	{
		// SHUFFLE keeps the current icon and tints it with the primary colour; SEQUENTIAL and any
		// other mode restore the shuffle icon in the secondary colour.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SHUFFLE:
				{
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
				break;
            }
		}
	}

	private void updateRepeatButton(final Playlist.RepeatMode mode)
	{
		// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ
		// by tint, secondary for OFF and primary for ALL_TRACKS.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

					view.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}






	private void setTotalTime(final String total)
	{
      	// The text views are looked up on first use and cached; while a view is missing these
      	// setters do nothing visible.
      	if(Audio39501.this.totalTimeView == null)
      	{
         	Audio39501.this.totalTimeView = (TextView)findViewById(R.id.time_total);
      	}

		if (Audio39501.this.totalTimeView != null)
      	{
	   		Audio39501.this.totalTimeView.setText(total);
      	}
	}

	private void setCurrentTime(final String time)
	{
		if(Audio39501.this.currentTimeView == null)
		{
			Audio39501.this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (Audio39501.this.currentTimeView != null)
		{
			Audio39501.this.currentTimeView.setText(time);
		}
	}

	private void setTitleText(final String text)
	{
		// statusText is stored even when the title view is missing, because onSaveInstanceState
		// saves it and other methods compare it against no_track.
		statusText = text;

		if(Audio39501.this.titleView == null)
      	{
        	Audio39501.this.titleView = (TextView)findViewById(R.id.track_title);
      	}

		if (Audio39501.this.titleView != null)
      	{
	   		Audio39501.this.titleView.setText(text);
      	}
	}

	private void resetProgress()
	{
		// Rewinds the seek bar and time text to zero, looking the seek bar up if it was dropped.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void stopBlink()
	{
		// Stops the timer and leaves the time text visible so it is not stuck hidden mid-blink;
		// both steps are skipped while the time view has not been looked up.
		if(Audio39501.this.blinkTimer != null && Audio39501.this.currentTimeView != null)
		{
			Audio39501.this.blinkTimer.stop();
			Audio39501.this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		// Starts the timer whose ticks flip the current time text.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void showToast(final String message)
	{
		// Null or empty messages are ignored; otherwise one Toast is created on first use and only
		// its text is replaced on later calls.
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



    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }
}
