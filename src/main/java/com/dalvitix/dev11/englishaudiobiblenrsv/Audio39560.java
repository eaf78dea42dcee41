/*
 * Shows a playlist in a RecyclerView through PlaylistAdapter and controls playback by starting the
 * bound AudioService with play, pause, stop, next and previous action intents. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * saves, unbinds and unregisters them. When the track arrays are expandable,
 * Audio39560_PlaylistManager loads, expands and saves the playlist and answers by broadcast; the
 * new playlist is then merged with the service's position and shown. Repeat and shuffle modes
 * persist in preferences, and per-track context menus set system sounds after permission checks,
 * share, manage cached files and open a track info dialog.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

import com.dalvitix.dev11.englishaudiobiblenrsv.AudioService.PlaybackState;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.AdvanceReason;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows an audio playlist together with playback controls.
 */
public class Audio39560 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.TrackClickListener {

	/**
	 * Static, so one helper serves every instance of this activity; isAdEnabled asks it about the
	 * "none" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Created in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The three receiver fields are created and registered in onStart and set back to null after
	 * unregistering in onStop, so a non-null value means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set from the binder in playbackConnection; onServiceDisconnected leaves it as is, and only
	 * onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Set from the binder in cacheConnection; the cache context menu actions fall back to starting
	 * the service with an intent when this is null.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * The playlist the adapter shows. It is replaced by the service's own instance when both are
	 * the same playlist, and by the manager's playlist after a load or expand broadcast.
	 */
	private Playlist currentPlaylist;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader metadataLoader;

	protected RecyclerView recyclerView;
	/**
	 * Stays -1 here; the share fallbacks pass it to AudioLabels.getLabel when no other text was
	 * built.
	 */
	int trackIndex = -1;

	// Sound type and track index remembered while a permission is being requested
	private int pendingType = -1;
	/**
	 * A value of -1 in both fields means no request is pending. Denial, cancel, the permission
	 * result and a failed settings return all reset both.
	 */
	private int pendingIndex = -1;
	/**
	 * Set to false in onCreate; when it is true, setupAdapter or onServiceConnected starts track 0
	 * once both the playlist and the service exist, and then clear it.
	 */
	private boolean needsAutoPlay;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The view fields below are looked up lazily by the setter helpers; onStop drops titleView and
	 * seekBar so the next refreshUi or setTrackTitle finds them again.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Created with the constructing thread's looper, which is the main thread for an activity;
	 * metadata callbacks post through it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override protected final boolean isAdEnabled() {
		// Delegates to the shared helper with the "none" key.
		return activityHelper.isEnabled(this, "none"); }

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39560_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the control buttons, restores dialog, title and refresh state, then chooses how the
	 * playlist is obtained. If the arrays are expandable and the manager is idle, a load request
	 * is sent and the playlist arrives later by broadcast; if they are not, the playlist is built
	 * from the resource arrays and the adapter is set at once. If the manager is busy, no new
	 * request is sent.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio39560_activity_title);
		
        // The controls come from a ViewStub. Passing -1 (View.NO_ID) to setInflatedId lets the
        // inflated root keep the id from its own layout; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stubbed = (ViewStub) findViewById(R.id.music_controls);
        if (stubbed != null) {
        	stubbed.setLayoutResource(R.layout.music_controls);
        	stubbed.setInflatedId(-1);
        	View stub = stubbed.inflate();
        	if (stub == null) {
        		stubbed.setVisibility(View.GONE);
        	}
        }

		// The null checks match the lazy lookups in setPlayPauseVisible, which find the same
		// buttons when they are not cached yet.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id;
		// a view missing from the layout is skipped.
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// No null check here: the layout must contain R.id.recycler, since playTrack and the
		// receivers call getAdapter on it directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Kept in a field so savePosition can read the first visible row and setupAdapter can
		// scroll back to it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        boolean restoringState = (savedInstanceState != null);
        
        // True when restored state shows the track info dialog was open or a fetch was pending; it
        // forces a load with max age 0 below.
        boolean stateRequiresInternetDownload = false;
        
        if (restoringState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            stateRequiresInternetDownload = showingTrackInfo;
            // Restored into lastBadHtml, which hasNewTrackInfo compares item URIs against.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
            	stateRequiresInternetDownload = true;
            }
            
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	
        	// Defaults to 0 when the dialog was not showing at save time, because the key is only
        	// written then.
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the title view at once, so the screen is not blank
            // before the service connects.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            // These three flags are read by onCreateOptionsMenu and onRestart, which may run
            // before any broadcast arrives.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, not on recreation, so a rotation does not
        // start the track again; -1 means no autoplay.
        if (intent != null && savedInstanceState == null) {
    		autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
        }
        
        needsAutoPlay = false;

    	// While the manager is loading or expanding, no second request is sent; its broadcast will
    	// deliver the playlist.
    	if (!Audio39560_PlaylistManager.isLoadingOrExpanding(this)) {
    		// See if there is a playlist to expand
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio39560_track_types, R.array.Audio39560_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			// Load the playlist file 
    			long maxAge = ((showingTrackInfo || stateRequiresInternetDownload) ? 0 : 86400000L);
    			loadPlaylist(maxAge);
    		}
    		else {
    			// Not expandable: the playlist is built straight from the title, file, description
    			// and type arrays. Modes come from preferences so a new playlist starts in the
    			// user's last shuffle and repeat settings, and setupAdapter runs now because no
    			// broadcast will follow.
    			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    			builder.path = "Audio39560/playlist_342287_214224_39560";
    			Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio39560_track_files, R.array.Audio39560_track_titles, R.array.Audio39560_track_descriptions, R.array.Audio39560_track_types);
    			tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    			tracksBuilder.shuffleMode = getShuffleMode();
    			tracksBuilder.repeatMode = getRepeatMode();
    			tracksBuilder.ownerClassName = getClass().getName();
                currentPlaylist = tracksBuilder.build();
	    		setupAdapter();
    		}
    	}
    	else {
    		// On recreation the restored needRefreshAction and playlistExpandable are kept; only a
    		// fresh instance recomputes them.
    		if (!restoringState) {
	    		// See if there is a playlist to expand
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio39560_track_types, R.array.Audio39560_track_files);
	    		needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its progress action shown now, or deferred until the menu
            // exists.
            if (Audio39560_PlaylistManager.isExpanding(this)) {
            	showRefreshAction();
            }
        }
        
		// Volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
        // Get initial configuration parameters
        final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
    	// getDefaultDisplay may return null; the rotation then stays -1.
    	Display display = wm.getDefaultDisplay();
    	if (display != null) {
    		lastRotation = display.getRotation();
    	}

		// Color.WHITE tells applyColors to take the colors from the toolbar theme.
		applyColors(Color.WHITE);
	}
	
	/**
	 * Both colors start as the same translucent white until applyColors reads the theme.
	 */
	private int activeColor = Color.argb(0xdf, 0xff, 0xff, 0xff);
	private int inactiveColor = Color.argb(0xdf, 0xff, 0xff, 0xff);
	private int controlsBackgroundColor;

	/**
	 * Sets activeColor and inactiveColor, then tints each control that exists. A WHITE argument
	 * means "use the theme": activeColor becomes the toolbar theme's text color, or keeps its
	 * current value if toolbar_theme resolves to 0; any other argument is used as given.
	 * inactiveColor starts equal to activeColor and becomes the theme's secondary text color when
	 * a toolbar theme exists. Shuffle and repeat start inactive; the update icon methods later
	 * switch them per mode.
	 */
	private void applyColors(int iconColor) {
		if (iconColor == Color.WHITE) {
			int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (t != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, t));
			}
		}
		else {
			activeColor = iconColor;
		}
		
		inactiveColor = activeColor;
		int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (t != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, t), activeColor);
		}
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN replaces the icon's pixels with the color while keeping the icon's alpha
			// shape.
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}
	
	/**
	 * A white background is ignored, so the controls keep their current background; the icon color
	 * always goes on to applyColors.
	 */
	@Override protected final void applyThemeColors(int backgroundColor, int iconColor) {
		if (backgroundColor != Color.WHITE) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
	        	musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColors(iconColor);
	}

    private static String eventKey() {
    	// Always returns "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }
    
    @Override protected final String getActivityType() {
    	return "Audio";
    }

    /**
     * Decides whether onRestart and onStop talk to the playlist manager at all.
     */
    private boolean playlistExpandable; 
    /**
     * Set to true when the activity retains state for a configuration change, and reset on every
     * onPause.
     */
    private boolean retainingInstance = false;

    /**
     * serviceBinding blocks a second bindService while one is in flight; playbackConnection sets
     * serviceBound when it completes. refreshUi at the end shows the idle state until the service
     * connects and refreshes again.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
    		// BIND_AUTO_CREATE creates AudioService if it is not running; the intent carries the
    		// START action and player type 0.
    		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
    		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Covers the five AudioService broadcasts. Through LocalBroadcastManager only broadcasts
        // sent in this process reach the receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    		}
        }
        
        // Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts for this
        // screen's playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    		}
        }
        
        refreshUi();
    }
    
    /**
     * Runs only when returning from the stopped state. An EXPANDED status runs the expansion
     * again; SAVED reloads with a 24-hour max age; any other status leaves the playlist alone.
     */
    @Override protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
        	AdManager.refresh();

        	PlaylistStatus status = Audio39560_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(86400000L);
        	}
        }
    }
    
    @Override protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override protected void onPause() {
        // Called each time the activity leaves the foreground, so scroll position and player state
        // are saved first.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
    	super.reloadAds();
    	// Reloads the content ad into the same layout onCreate used.
    	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding; an expansion saves by
     * itself because the EXPAND request sets SAVE_AFTER_EXPANDING. Then the cache task is
     * cancelled, both services are unbound, the receivers are unregistered and cached views are
     * dropped.
     */
    @Override protected void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
        	if (!Audio39560_PlaylistManager.isSavingOrExpanding(this)) {
	            savePlaylist();
        	}
        }
        
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Resetting serviceBinding lets the next onStart bind again.
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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

        // Dropped so refreshUi and setTrackTitle look the views up again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a pending track info task and stops the blink timer before the superclass tears
     * down.
     */
    @Override protected void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
		trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Builds an empty playlist shell with path and modes, gives it to the manager, and starts the
     * EXPAND action with the resource ids of the four arrays and the JSON file name. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, both of which hide the progress action
     * shown here.
     */
    private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio39560_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio39560/playlist_342287_214224_39560";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The shell is stored before startService, so it is in place when the manager handles the
		// EXPAND intent.
		Audio39560_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39560_track_files);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39560_track_titles);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39560_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39560_track_types);
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39560_playlist.json");
		expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		showRefreshAction();
    }
    
    /**
     * Sets or updates the adapter, scrolls to the saved list position, then handles autoplay.
     * autoPlayIndex wins over needsAutoPlay. A track only starts when the service is stopped, or
     * paused on another playlist, so a paused track of this playlist is not restarted.
     * autoPlayIndex is cleared after the first attempt either way.
     */
    private void setupAdapter() {
    	if (recyclerView == null) {
    		return;
    	}

	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    if (adapter == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39560));
	    }
	    else {
	    	{
	    		PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;
	    		if (audioAdapter != null) {
	    			audioAdapter.setPlaylist(currentPlaylist);
	    		}
	    	}
	    }

	    // getPreferences is this activity's own store, where savePosition writes listIndex; it is
	    // separate from the named file prefs() returns.
	    SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
        if (settings != null) {
        	int lastVisiblePosition = settings.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(lastVisiblePosition);
        	}
        }
        
        // If the service is not connected yet, onServiceConnected repeats the same autoplay check
        // when it arrives.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
            	boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            	// Example: service paused on this same playlist, so playlistsMatch is true and
            	// nothing starts; paused on another playlist, and track autoPlayIndex starts.
            	if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                	playTrack(autoPlayIndex);
                }
            	autoPlayIndex = -1;
            }
            else {
            	if (!needsAutoPlay) {
            		// Returning here also skips the reset of needsAutoPlay below, which is already
            		// false.
            		return;
            	}
            	boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            	if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                	playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }
    
    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this screen's
     * playlist; all other broadcasts are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist()) {
            	return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
            	String stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
            	int playerTypeValue = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            	// Enum valueOf throws if the STATE extra is missing or not a constant name.
            	PlaybackState playbackState = PlaybackState.valueOf(stateString);
            	// Preparing shows the pause button, stops blinking and resets progress to 0:00,
            	// with the service's now-playing text as title.
            	if (playbackState == PlaybackState.Preparing) {
            		if (audioService != null) {
            			setTrackTitle(audioService.getNowPlayingText());
            		}
            		setPlayPauseVisible(true);
            		stopBlink();
            		if (seekBar != null) {
            			seekBar.setProgress(0);
            		}
            		setCurrentTime("0:00");
            	}
            	else if (playbackState == PlaybackState.Stopped) {
            		resetProgressView();
            		setPlayPauseVisible(false);
            		stopBlink();
            		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            			setTrackTitle("");
            		}
            	}
            	else if (playbackState == PlaybackState.Playing) {
            		// refreshUi sets the duration and schedules progressUpdater while the service
            		// is playing.
            		refreshUi();
            		setPlayPauseVisible(true);
            		stopBlink();
            	}
            	else if (playbackState == PlaybackState.Paused) {
            		setPlayPauseVisible(false);
            		startBlink();
            	}
            	// Every state change redraws the rows so their playing and paused markers follow.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
            		// Positions share units with the seek bar's max, which refreshUi sets from
            		// getDuration.
            		int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
            	}
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String nowPlaying = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
            	// An empty text shows no_track. While stopped, a title that is blank or holds a
            	// track name stays blank; only a no_track title is replaced.
            	if (nowPlaying == null || nowPlaying.length() == 0) {
            		nowPlaying = getString(R.string.no_track);
            	}
            	else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
            		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            			nowPlaying = "";
            		}
            	}
            	setTrackTitle(nowPlaying);
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
        	}
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
            	// A null message leaves the title unchanged.
            	String errorText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
            	if (errorText != null) {
            		setTrackTitle(errorText);
            	}
            }
        }
    }

	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);
		
		String eventKey = eventKey();
		String eventName = getString(R.string.Audio39560_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39560");
	}

    /**
     * Sets the local current index first, so the list reflects the choice even when nothing plays.
     * Playback needs an adapter item at the index and a service reference; the playlist goes to
     * the service, which starts at position 0 without auto-resume. If the connection is not bound,
     * the same intent is bound and refreshUi waits for onServiceConnected.
     */
    private void playTrack(int index) {
    	if (currentPlaylist != null) {
    		currentPlaylist.setCurrentIndex(index);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null );
    	if (audioItem != null && audioService != null) {
    		audioService.setPlaylist(currentPlaylist);
        	audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(intent);
        	// Cleared so the next setTrackTitle looks the title view up again.
        	titleView = null;
        	if (!serviceBound) {
        		serviceBinding = true;
        		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        		return;
        	}
            refreshUi();
        }
    }
    
    private ServiceConnection playbackConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	serviceBound = true;
        	refreshUi();
        	
        	// A paused track of this playlist starts the time blinking right after connecting.
        	if (audioService != null
            	&& isPlayingThisPlaylist()
            	&& audioService.getState() == PlaybackState.Paused) {
            	startBlink();
            }
        	
        	// A non-empty service playlist that isSamePlaylist as the local one replaces the local
        	// instance, so the list shows the service's live index. With no playlist or an empty
        	// one in the service, the local playlist is handed over. A different non-empty
        	// playlist is left in place.
        	if (currentPlaylist != null && audioService != null) {
            	Playlist mgrPlaylist = audioService.getPlaylist();
            	if (mgrPlaylist != null && mgrPlaylist.size() != 0) {
	            	if (currentPlaylist.isSamePlaylist(mgrPlaylist)) {
	            		currentPlaylist = mgrPlaylist;
	                	audioService.startPosition = 0;
	                    audioService.setAutoResume(false);
	                    PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if (audioAdapter != null) {
	                    	audioAdapter.setPlaylist(mgrPlaylist);
	                    }
	            	}
	            }
            	else {
	            	audioService.setPlaylist(currentPlaylist);
	            	audioService.startPosition = 0;
		            audioService.setAutoResume(false);
            	}
            	// Same autoplay rule as setupAdapter: start only when stopped, or when paused on
            	// another playlist.
            	if (autoPlayIndex >= 0) {
                	if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                    	playTrack(autoPlayIndex);
                    }
                	autoPlayIndex = -1;
                	needsAutoPlay = false;
                }
                else if (needsAutoPlay) {
                	playTrack(0);
                	needsAutoPlay = false;
                }
            }

        	updateModeIcons();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    
	/**
	 * Named private store for REPEAT_MODE and PLAYLIST_MODE, separate from the getPreferences
	 * store savePosition uses.
	 */
	private SharedPreferences prefs() { return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE); }

    /**
     * Applies the mode to the service, the local playlist and the icon, stores the enum name with
     * a synchronous commit, and shows the message only when it is non-empty; menu selections pass
     * null and get no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    	if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
    	
    	if (currentPlaylist != null) {
	    	currentPlaylist.repeatMode = repeatMode;
    	}
    	
    	updateRepeatIcon(repeatMode);

	    SharedPreferences prefs = prefs();
    	if (prefs != null) {
	        Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
	        	editor.commit();
	        }
    	}

    	if (toastMessage != null && toastMessage.length() > 0) {
	        showToast(toastMessage);
    	}
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
     * shuffled only when its order differs from the local one. When both are the same instance,
     * adopted in onServiceConnected, the first shuffle already reordered it and hasSameOrder stops
     * a second one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    	if (currentPlaylist != null) {
	    	currentPlaylist.shuffleMode = shuffleMode;
	    	if (shuffleMode == ShuffleMode.SHUFFLE) {
	    		currentPlaylist.shuffle();
	    	}
    	}
    	
    	final Playlist mgrPlaylist = (audioService != null ? audioService.getPlaylist() : null);
    	if (mgrPlaylist != null) {
    		mgrPlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == ShuffleMode.SHUFFLE) {
	    		final boolean playlistsMatch = (currentPlaylist != null ? mgrPlaylist.hasSameOrder(currentPlaylist) : false);
    			if (!playlistsMatch) {
    				mgrPlaylist.shuffle();
    			}
    		}
    	}
    	
    	updateShuffleIcon(shuffleMode);

	    SharedPreferences prefs = prefs();
    	if (prefs != null) {
	        Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
	        	editor.commit();
	        }
    	}
    	
    	if (toastMessage != null && toastMessage.length() > 0) {
	        showToast(toastMessage);
    	}
    }
    
    /**
     * Reads the stored name, defaulting to OFF; valueOf throws if the stored text is not a
     * constant name. The playlist or service fallback is reached only when prefs() returns null.
     */
    private RepeatMode getRepeatMode() {
	    SharedPreferences prefs = prefs();
    	RepeatMode repeatMode = (prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null);
    	if (repeatMode == null) {
    		repeatMode = (currentPlaylist != null ? currentPlaylist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF));
    	}
    	return repeatMode;
    }
    
    /**
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
	    SharedPreferences prefs = prefs();
    	ShuffleMode shuffleMode = (prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null);
    	if (shuffleMode == null) {
    		shuffleMode = (currentPlaylist != null ? currentPlaylist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL));
    	}
    	return shuffleMode;
    }
    
    /**
     * Set in onCreate and read by savePosition and setupAdapter.
     */
    protected LinearLayoutManager layoutManager;
	
    /**
     * Saves the list position and the playlist's playback state.
     */
    private void savePosition() {
    	// Before onCreate sets the layout manager there is nothing to save.
    	if (layoutManager == null) {
    		return;
    	}
    	
    	// NO_POSITION comes back when no row is fully visible or the list is empty; index 0 is
    	// stored then.
    	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
        	index = 0;
        }
        
	    SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
	    if (prefs != null) {
	        Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putInt("listIndex", index);
	            if (currentPlaylist != null) {
	                // The player state name and current index are stored beside the list position.
	                editor.putString("playerState", currentPlaylist.playerState.name());
	                editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
	            }
	            editor.commit();
	        }
	    }
    }
    
    /**
     * needRefreshAction keeps the refresh item in the menu; startProgressWhenReady records a
     * progress request made before the menu existed; refreshItem is non-null only while the menu
     * holds the refresh item.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    
    /**
     * Inflates the options menu, showing the share action and the refresh action when needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction) {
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
        
        if (needRefreshAction) {
           	refreshItem = menu.findItem(R.id.refresh);
           	if (startProgressWhenReady) {
           		showRefreshAction();
           	}
        }
        else {
           	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the finished menu to the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleModeParentItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleModeParentItem != null) {
        	SubMenu shuffleModeOptions = shuffleModeParentItem.getSubMenu();
    		if (shuffleModeOptions != null) {
    			int itemId = (getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			MenuItem selectedModeItem = shuffleModeOptions.findItem(itemId);
    			if (selectedModeItem != null) {
        			selectedModeItem.setChecked(true);
    			}
    		}
    	}

    	MenuItem repeatModeParentItem = menu.findItem(R.id.repeat_mode);
    	if (repeatModeParentItem != null) {
        	SubMenu repeatModeOptions = repeatModeParentItem.getSubMenu();
    		if (repeatModeOptions != null) {
    			// Off is the default if the switch matches no case.
    			int itemId = R.id.repeat_mode_off;
    			switch (getRepeatMode()) {
    			case OFF:
    				itemId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				itemId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				itemId = R.id.repeat_mode_all;
    				break;
    			}
    			MenuItem selectedModeItem = repeatModeOptions.findItem(itemId);
    			if (selectedModeItem != null) {
        			selectedModeItem.setChecked(true);
    			}
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
		case R.id.goto_current_track:
			{
	            if (!handled) {
	            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            }
				handled = true;
			}
			break;
		case R.id.refresh:
			{
				savePosition();

				expandPlaylist();

				String eventKey = eventKey();
				String eventName = getString(R.string.Audio39560_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39560");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
			}
			break;
        case R.id.share:
            {
            	// Share text, first choice: the service's now-playing text unless it is empty or
            	// no_track, then a space and the item URI when the item is remote. Second choice:
            	// listeningText for the local current item. Last: a label for trackIndex.
            	String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                	String trackTitle = audioService.getNowPlayingText();
                	if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                		listeningTo = getString(R.string.listening_to, trackTitle);
                	}
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
	                    if (listeningTo.length() > 0) {
	                    	listeningTo = listeningTo + " ";
	                    }
                    	listeningTo = listeningTo + audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                	listeningTo = listeningText(currentPlaylist.getCurrentItem());
                }
                
                if (listeningTo.length() == 0) {
                	listeningTo = getString(R.string.listening_to, AudioLabels.getLabel(this, trackIndex));
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                
                handled = true;
            }
            break;
        case R.id.stop:
        	{
        		if (audioService != null) {
            		// Stop goes to the service even when it plays another playlist.
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
            	}
        		handled = true;
        	}
        	break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_all:
        	if (currentPlaylist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (currentPlaylist != null) {
	        	setRepeatMode(RepeatMode.OFF, null);
	        	handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (currentPlaylist != null) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
        	}
        	break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingThisPlaylist() {
    	// True only when the service is connected, a playlist exists and the service holds the
    	// same playlist; the receivers, prev, next and the pause button depend on it.
    	return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }
    
    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
        	final AudioItem item = currentPlaylist.getItem(index);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
        		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        	}
        	else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (ringtoneEnabled) {
        		if (hasTelephony()) {
            		menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        		}
        	}
        	if (notificationEnabled) {
        		menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled) {
        		menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareEnabled) {
        		menu.add(4, index, 0, R.string.audio_context_menu_share);
        	}
    	}
    }
   
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			{
				if (ringtoneEnabled) {
					// Both grants are needed: write-settings first; its screen returns through
					// onActivityResult, which resumes with the storage step.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					}
					else {
						requestWriteSettings(1, index);
					}
				}
				break;
			}
		case 2:
			{
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					}
					else {
						requestWriteSettings(2, index);
					}
				}
				break;
			}
		case 3:
			{
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					}
					else {
						requestWriteSettings(3, index);
					}
				}
				break;
			}
		case 4:
			{
        		Intent shareIntent = null;
	        	if (shareEnabled) {
		    		if (currentPlaylist != null) {
		    			AudioItem item2 = currentPlaylist.getItem(index);
			        	if (item2 != null) {
				        	String listeningTo = listeningText(item2);
				        	
				        	if (listeningTo.length() == 0) {
			                	listeningTo = getString(R.string.listening_to, AudioLabels.getLabel(this, trackIndex));
			                }
			                
			                // Example: item "Genesis 1" with album "Book" and no artist or year
			                // gives listening_to applied to "Genesis 1 (Book)".
			                shareIntent = new Intent(Intent.ACTION_SEND);
			                shareIntent.setType("text/plain");
			                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
	        	}
	        }
			break;
		case 6:
			{
				// Track info
	    		if (currentPlaylist != null) {
	    			AudioItem item2 = currentPlaylist.getItem(index);
		        	if (item2 != null) {
		        		item2.type.isLiveStream();
	        			// The progress dialog's onPrepareDialog starts the fetch for the item
	        			// stored here.
	        			trackInfoItem = item2;
	    				showDialog(DIALOG_GETTING_TRACK_INFO);
		        	}
		        }
			}
			break;
		case 11:
			{
				// Cache the stream, then play it
	    		if (currentPlaylist != null) {
	    			AudioItem item2 = currentPlaylist.getItem(index);
		        	if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
		        		// Distinct request codes from IdGenerator keep PendingIntents separate,
		        		// since PendingIntents with equal intents and request codes are matched
		        		// and reused.
		        		int requestCode = IdGenerator.next();
		            	final Playlist playlist = currentPlaylist;
                        final String title = item2.title;
		        		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                		if (playlist != null) {
                			intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
                		}
                		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39560_PlaylistManager.getPrefix());
                		if (title != null && !title.isEmpty()) {
                			intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                		}
                		// The play intent also carries a PendingIntent that runs the manager's
                		// load for Audio39560_playlist.json.
                		Intent playlistLoadIntent = Audio39560_PlaylistManager.createLoadIntent(this, "Audio39560_playlist.json");
                		PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

                		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
	                    if (pendingIntent != null) {
					        // A bound cache service gets the PendingIntent directly; otherwise a
					        // DOWNLOAD intent with AUTOPLAY true carries it.
					        if (audioCacheService != null) {
					        	audioCacheService.download(item2.uri, false, true, pendingIntent);
					        }
					        else {
				            	Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class); 
				            	serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
				            	serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
				            	serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
				            	startService(serviceIntent);
					        }
					        {
					        	String eventKey = eventKey();
					        	String eventName = getString(R.string.Audio39560_activity_title);
					        	Analytics.trackEvent("Audio", "Play", "Audio39560");
					        }
					    }
	                    else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }
		        	}
	        	}
			}
			break;
		case 12:
			{
				// Cache the stream
	    		if (currentPlaylist != null) {
	    			AudioItem item2 = currentPlaylist.getItem(index);
		        	if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
		        		// Download only: no autoplay intent is attached.
		        		if (audioCacheService != null) {
		        			audioCacheService.downloadUrl(item2.uri);
		        		}
		        		else {
	            			Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class); 
		        			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
		        			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
		        			startService(serviceIntent);
		        		}
		        	}
	        	}
			}
			break;
		case 13:
			{
	    		// Cancelling needs the bound cache service; there is no intent fallback here.
	    		if (currentPlaylist != null && audioCacheService != null) {
	    			AudioItem item2 = currentPlaylist.getItem(index);
		        	if (item2 != null) {
		        		audioCacheService.cancelDownload(item2.uri);
		        	}
		        }
			}
			break;
		case 14:
			{
				playTrack(index);
				String eventKey = eventKey();
				String eventName = getString(R.string.Audio39560_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39560");
			}
			break;
		case 15:
			{
				playTrack(index);
				String eventKey = eventKey();
				String eventName = getString(R.string.Audio39560_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39560");
			}
			break;
		case 16:
			{
				// Pause
	    		if (audioService != null && currentPlaylist != null) {
	    			boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                	// Pause only acts when the chosen row is the current track of the playlist the
                	// service plays.
                	if (playlistsMatch && currentPlaylist.isCurrentIndex(index)) {
	                	audioService.startPosition = 0;
	                    audioService.setAutoResume(false);
	                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(intent);
	                }
	            }
			}
			break;
		case 17:
			{
				// Stop
	    		if (audioService != null && currentPlaylist != null) {
	    			boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                	if (playlistsMatch && currentPlaylist.isCurrentIndex(index)) {
	                	audioService.startPosition = 0;
	                    audioService.setAutoResume(false);
                		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(intent);
	                }
	            }
			}
			break;
		case 18:
			{
				// Rewind to the start
	    		if (audioService != null && currentPlaylist != null) {
	    			boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                	boolean needsRefresh = false;
                	// For the current track of the playing playlist, playback seeks to 0 and the
                	// cached progress is reset; for other tracks only the stored cache progress is
                	// reset. Either way the list is redrawn.
                	if (playlistsMatch && currentPlaylist.isCurrentIndex(index)) {
	                    audioService.startPosition = 0;
	                    audioService.setAutoResume(false);
	                    audioService.seekTo(0);
	                    if (audioCacheService != null) {
		        			audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
		        		}
                		needsRefresh = true;
	                }
                	else if (audioCacheService != null) {
		        		audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                		needsRefresh = true;
	    			}
	    			
	                if (needsRefresh) {
	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null) {
	                		adapter.notifyDataSetChanged();
	                	}
	                }
	            }
			}
			break;
		case 19:
			{
				// Delete the cached file
	    		if (currentPlaylist != null) {
	    			AudioItem item2 = currentPlaylist.getItem(index);
					if (item2 != null) {
						if (audioCacheService != null) {
		        			audioCacheService.deleteCached(item2.uri);
		        		}
		        		else {
							Intent serviceIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class); 
		        			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item2.uri);
		        			startService(serviceIntent);
		        		}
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
	 * Stores the pending request, then acts at once if storage permission is held. Otherwise it
	 * asks, after a rationale dialog when the platform says one is due. The request code equals
	 * the type (1 ringtone, 2 notification, 3 alarm), so onRequestPermissionsResult maps it back;
	 * for example type 2 returns as request code 2 and sets a notification sound.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{

				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Only OK asks for the permission; Cancel and any other button clear
							// the pending request.
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							
							case DialogInterface.BUTTON_POSITIVE:
						        ActivityCompat.requestPermissions(Audio39560.this,
						                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                pendingType);
								break;
								
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
					    }
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							pendingType = -1;
							pendingIndex = -1;
					    }
					});
			}
			else 
			{
		        ActivityCompat.requestPermissions(this, 
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
		                type);

			}
		}
		else {
			// Permission already held: the sound is set now and the pending request cleared, with
			// no round trip.
			switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * The same listener serves OK and Cancel; its which argument tells them apart.
	 */
	private void showPermissionRationale(String message, 
			DialogInterface.OnClickListener onClickListener, 
			DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) 
	{
	    // Request codes 1 to 3 are the sound types from requestStoragePermission; any other code
	    // goes to the superclass.
	    switch (requestCode) {
	        case 1: 
			{
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
	            }
				break;
			}

	        case 2: 
			{
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
				break;
			}

	        case 3: 
			{
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
	            }
				break;
			}

	        default: 
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }
		// Cleared after every result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
    }
	
	/**
	 * Shows a rationale, then opens the system write-settings screen for this package.
	 * onActivityResult continues with the storage step once the grant is in place.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.dalvitix.dev11.englishaudiobiblenrsv"));
						// The request code is REQUEST_REQUEST_WRITE_SETTINGS, checked in
						// onActivityResult.
						startActivityForResult(intent, REQUEST_REQUEST_WRITE_SETTINGS);
						break;
						
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
			    }
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					pendingType = -1;
					pendingIndex = -1;
			    }
			});
	}

	/**
	 * Before API 23 (M) there is no per-app write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Clears the task and item first, so onSaveInstanceState no longer records a pending fetch.
	 * The dialog swap is posted through the handler, so it runs on the main thread whichever
	 * thread delivers the metadata.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() { @Override public final void run() {
	    		removeDialog(DIALOG_GETTING_TRACK_INFO);
	        	updateTrackInfo(item, metadata);
	        	trackInfoScrollY = 0;
	        	showingTrackInfo = true;
	        	showDialog(DIALOG_TRACK_INFO);
	        	// The analytics label depends on whether the item URI differs from lastBadHtml.
	        	if (hasNewTrackInfo(item.uri)) {
	        		Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
	        	}
	        	else {
	        		Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
	        	}
			} });
		}
	}
	
	private boolean hasNewTrackInfo(String m3uFileUrl) {
		// False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, any
		// non-null URI counts as new.
		return m3uFileUrl != null && !m3uFileUrl.equals(lastBadHtml);
	}

	/**
	 * Managed dialog ids for showDialog and removeDialog: 3 is the fetch progress dialog, 2 the
	 * result dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialogs are created once per id and reused, so content is filled in onPrepareDialog.
     * The inflated track info view is kept for onPrepareDialog and onSaveInstanceState. Cancelling
     * the progress dialog cancels a running fetch.
     */
    @Override protected Dialog onCreateDialog(int id) {
    	Dialog d = null;
    	AlertDialog.Builder b = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			b = new AlertDialog.Builder(this);
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = b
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
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			d = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
			// Set values currently shown in dialog
        	if (!(showingTrackInfo && trackInfoView != null)) {
        		return;
        	}
			
        	TextView text;
        	
        	text = (TextView)trackInfoView.findViewById(R.id.title_text);
        	if (text != null) {
            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            		text.setText(trackInfoTitle);
            	}
            	else {
    				text.setText(getString(R.string.track_has_no_title));
            	}
        	}
        	
        	View heading;
        	View line;
        	View item;
        	
        	// Each optional field shows heading, rule line and text together when it has text, and
        	// hides all three when it is null or empty.
        	heading = trackInfoView.findViewById(R.id.artist_heading);
        	line = trackInfoView.findViewById(R.id.artist_line);
        	item = trackInfoView.findViewById(R.id.artist_text);
        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        		if (heading != null) { heading.setVisibility(View.VISIBLE); }
        		if (line != null) { line.setVisibility(View.VISIBLE); }
        		if (item != null) { 
        			((TextView)item).setText(trackInfoArtist);
        			item.setVisibility(View.VISIBLE); 
        		}
        	}
        	else {
        		if (heading != null) { heading.setVisibility(View.GONE); }
        		if (line != null) { line.setVisibility(View.GONE); }
        		if (item != null) { item.setVisibility(View.GONE); }
        	}

        	heading = trackInfoView.findViewById(R.id.album_heading);
        	line = trackInfoView.findViewById(R.id.album_line);
        	item = trackInfoView.findViewById(R.id.album_text);
        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        		if (heading != null) { heading.setVisibility(View.VISIBLE); }
        		if (line != null) { line.setVisibility(View.VISIBLE); }
        		if (item != null) { 
        			((TextView)item).setText(trackInfoAlbum);
        			item.setVisibility(View.VISIBLE); 
        		}
        	}
        	else {
        		if (heading != null) { heading.setVisibility(View.GONE); }
        		if (line != null) { line.setVisibility(View.GONE); }
        		if (item != null) { item.setVisibility(View.GONE); }
        	}

        	heading = trackInfoView.findViewById(R.id.year_heading);
        	line = trackInfoView.findViewById(R.id.year_line);
        	item = trackInfoView.findViewById(R.id.year_text);
        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
        		if (heading != null) { heading.setVisibility(View.VISIBLE); }
        		if (line != null) { line.setVisibility(View.VISIBLE); }
        		if (item != null) { 
        			((TextView)item).setText(trackInfoYear);
        			item.setVisibility(View.VISIBLE); 
        		}
        	}
        	else {
        		if (heading != null) { heading.setVisibility(View.GONE); }
        		if (line != null) { line.setVisibility(View.GONE); }
        		if (item != null) { item.setVisibility(View.GONE); }
        	}

        	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        	line = trackInfoView.findViewById(R.id.shoutcast_line);
        	item = trackInfoView.findViewById(R.id.shoutcast_text);
        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        		if (heading != null) { heading.setVisibility(View.VISIBLE); }
        		if (line != null) { line.setVisibility(View.VISIBLE); }
        		if (item != null) { 
        			((TextView)item).setText(trackInfoShoutcast);
        			item.setVisibility(View.VISIBLE); 
        		}
        	}
        	else {
        		if (heading != null) { heading.setVisibility(View.GONE); }
        		if (line != null) { line.setVisibility(View.GONE); }
        		if (item != null) { item.setVisibility(View.GONE); }
        	}

        	heading = trackInfoView.findViewById(R.id.description_heading);
        	line = trackInfoView.findViewById(R.id.description_line);
        	item = trackInfoView.findViewById(R.id.description_text);
        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        		if (heading != null) { heading.setVisibility(View.VISIBLE); }
        		if (line != null) { line.setVisibility(View.VISIBLE); }
        		if (item != null) { 
        			((TextView)item).setText(trackInfoDescription);
        			item.setVisibility(View.VISIBLE); 
        			
        			// Restore the saved scroll position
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
        		if (heading != null) { heading.setVisibility(View.GONE); }
        		if (line != null) { line.setVisibility(View.GONE); }
        		if (item != null) { item.setVisibility(View.GONE); }
        	}
        	
            break;
		case DIALOG_GETTING_TRACK_INFO:
	    	{
				final AudioItem audioItem = trackInfoItem;
		    	if (audioItem != null) {
			    	// A live stream whose URI equals lastBadHtml skips the network fetch and shows
			    	// empty stream metadata.
			    	if (audioItem.type.isLiveStream()) {
			    		if (hasNewTrackInfo(audioItem.uri)) {
		    				trackInfoItem = audioItem;
			    			TrackInfoTask.Listener fetchTaskCallback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamMetadata metadata) { showTrackInfo(audioItem, metadata); }
			    			};
			    			
							// Stored in trackInfoTask so cancelling the progress dialog or
							// onDestroy can cancel it.
							final MetadataFetchTask task = new MetadataFetchTask(fetchTaskCallback);
			    			trackInfoTask = task;
			    			task.execute(audioItem.uri);
			    		}
			    		else {
			    			showTrackInfo(audioItem, StreamMetadata.empty());
			    		}
			    	}
			    	else {
		    			trackInfoItem = audioItem;
		    			// File and asset results follow the same path as showTrackInfo: clear the
		    			// pending task, then swap dialogs on the main thread.
		    			final MetadataCallback fileTaskCallback = new MetadataCallback() {
							@Override
							public void onMetadata(final TrackMetadata metadata) { 
					    		trackInfoTask = null;
					    		trackInfoItem = null;
					    		if (handler != null) {
				    				handler.post(new Runnable() { @Override public final void run() {
					    				removeDialog(DIALOG_GETTING_TRACK_INFO);
					            	    updateTrackInfo(audioItem, metadata);
					            	    trackInfoScrollY = 0;
					        			showingTrackInfo = true;
					            	    showDialog(DIALOG_TRACK_INFO);
					    		    }});
					    		}
							}
		    			};
						
				        if (audioItem.isAsset()) {
				        	final AssetInfoTask task = new AssetInfoTask(fileTaskCallback);
			    			trackInfoTask = task;
			    			
							String assetName = audioItem.uri;
							String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								// Example: folder "audio" and URI "track1.mp3" open the asset
								// "audio/track1.mp3"; a null or empty folder uses the URI alone.
								assetName = folderName + "/" + assetName;
							}
							
							try {
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
								task.execute(assetFileDescriptor);
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, with
								// title and description only, because metadata is null.
								e.printStackTrace();
								trackInfoTask = null;
				    			trackInfoItem = null;
				        		if (handler != null) {
				        			handler.post(new Runnable() { 
				        				@Override
				        				public void run() { 
				        					removeDialog(DIALOG_GETTING_TRACK_INFO);
				        					updateTrackInfo(audioItem, (TrackMetadata)null);
				        					trackInfoScrollY = 0;
				        					showingTrackInfo = true;
				        					showDialog(DIALOG_TRACK_INFO);
				        				}
				        			});
				        		}
							}
						}
				        else {
					    	final FileMetadataTask task = new FileMetadataTask(fileTaskCallback);
			    			trackInfoTask = task;
							task.execute(audioItem.uri);
				        }
			    	}
		    	}
		    	else {
	        		// With no item to fetch, the progress dialog is removed and an error event is
	        		// logged.
	        		if (handler != null) {
	        			handler.post(new Runnable() { @Override public final void run() { 
	        				removeDialog(DIALOG_GETTING_TRACK_INFO);
	        			}});
	        		}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		    	}
            }
		}
	}
	
	/**
	 * The result dialog's view, kept for onPrepareDialog and for reading the scroll offset in
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * What the result dialog shows; updateTrackInfo fills them and they are saved across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a fetch is pending; onCreate treats a restored value as a reason to load with
	 * max age 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Volatile, so a write from any thread is visible to later reads on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Track to start playing automatically, or -1 for none.
	 */
	private int autoPlayIndex = -1; 
	
	/**
	 * Does not call super, so any user-leave handling in AndromoActivity is skipped here.
	 */
	@Override protected void onUserLeaveHint() { }

    private static final int REQUEST_REQUEST_WRITE_SETTINGS = 50;

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
            	if (pendingType != -1) {
            		if (pendingIndex != -1) {
            			requestStoragePermission(pendingType, pendingIndex);
            		}
            	}
            }
            else {
            	pendingType = -1;
            	pendingIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True when there is no TelephonyManager; false when the reported phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
		    int phoneType = telephony.getPhoneType();
		    hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}
	
	/**
	 * Needs mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream; a ringtone also needs telephony. The item, playlist folder and RingtoneManager type
	 * go to SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts. Each failed
	 * check shows its own toast.
	 */
	private void setAsSound(int index, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (currentPlaylist != null) {
    			final AudioItem item = (currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null);
	        	if (item != null) {
	        		if (!item.type.isLiveStream()) {
	                	if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
	        	    		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
	            			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
	            			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
	            			serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
	            			startService(serviceIntent);
	                	}
	                	else {
	    		        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                	}
	                }
	        		else {
			        	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	else {
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        }
	        else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types that
	 * setAsSound receives.
	 */
	private String soundTypeName(int type) {
		String typeName;
		switch (type) {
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
	 * Builds the share text. With a title, album, artist and year are added in parentheses,
	 * comma-separated, in that order; a remote item adds a space and its URI. Examples: title "T",
	 * artist "B", year "1990" gives "T (B, 1990)"; year only gives "T (1990)". With no title, the
	 * URI alone is used. The result is always wrapped in the listening_to string.
	 */
	private String listeningText(AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String title = audioItem.title;
	    	if (title != null && title.length() > 0) {
	    		String album = audioItem.album;
	    		String artist = audioItem.artist;
	    		String year = audioItem.year;
	    		
	    		boolean hasAlbum = (album != null && album.length() > 0);
	    		boolean hasArtist = (artist != null && artist.length() > 0);
	    		boolean hasYear = (year != null && year.length() > 0);

	    		if (hasAlbum || hasArtist || hasYear) {
	            	title = title + " ("; 
	            	if (hasAlbum) {
	            		title = title + album;
	            		if (hasArtist) {
		            		title = title + ", "; 
	            			title = title + artist;
	            		}
	            		if (hasYear) {
		            		title = title + ", "; 
	            			title = title + year;
	            		}
	            	}
	            	else if (hasArtist) {
	            		title = title + artist;
	            		if (hasYear) {
		            		title = title + ", "; 
	            			title = title + year;
	            		}
	            	}
	            	else if (hasYear) {
	            		title = title + year;
	            	}
	            	title = title + ")";
	    		}

				if (audioItem.isRemote()) {
		        	if (title.length() > 0) {
		        		title += " ";
		        	}
		        	title += audioItem.uri;
		    	}
				
				listeningTo = title;
	        }
	    	else {
	    		String trackUrl = audioItem.uri;
	    		if (trackUrl != null && trackUrl.length() > 0) {
	    			listeningTo = audioItem.uri;
	    		}
	    	}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
        int viewID = view.getId();
        
        if (viewID == R.id.play) {
        	if (audioService != null) {
	        	audioService.setPlaylist(currentPlaylist);
	        	audioService.startPosition = 0;
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0); 
        		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
	            startService(intent);
        		
				String eventKey = eventKey();
		    	String eventName = getString(R.string.Audio39560_activity_title);
        		Analytics.trackEvent("Audio", "Play", "Audio39560");
        	}
        }
        else if (viewID == R.id.pause) {
        	if (audioService != null) {
	        	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(intent);
        	}
        }
        else if (viewID == R.id.stop) {
        	if (audioService != null) {
	        	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
        	}
        }
        else if (viewID == R.id.prev) {
        	if (isPlayingThisPlaylist()) {
	        	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            startService(intent);
        	}
        	else if (currentPlaylist != null) {
        		currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
        	else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else if (viewID == R.id.next) {
        	if (isPlayingThisPlaylist()) {
	        	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            startService(intent);
        	}
        	else if (currentPlaylist != null) {
        		currentPlaylist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
        	else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else if (viewID == R.id.indicator_shuffle) {
        	// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
        	// the new state.
        	if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        		setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	}
        	else {
        		setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        }
        else if (viewID == R.id.indicator_repeat) {
        	// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
        	// toast for each.
        	switch (getRepeatMode()) {
        	case OFF:
        		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        		break;
	    	case ONE_TRACK:
	    		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    		break;
	    	case ALL_TRACKS:
	    		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        		break;
        	}
        }
    }
    
	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither branch changes
	 * state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	;
	        }
	        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
	        	;
	        }
	    }
	}

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on later.
     */
    private void showRefreshAction() {
    	if (refreshItem != null) {
	    	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	    	startProgressWhenReady = false;
    	}
    	else {
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * Always clears the deferred flag, so a later menu creation does not start the progress.
     */
    private void hideRefreshAction() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	startProgressWhenReady = false;
    }

	/**
	 * Finds the seek bar again on each call and returns early when the layout has none. While the
	 * service plays this playlist, it syncs max, position, times and title, schedules
	 * progressUpdater when playing, and installs the seek listener. Otherwise it shows the idle
	 * state with no_track.
	 */
	private void refreshUi() { 
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isPlayingThisPlaylist()) {
	        seekBar.setEnabled(true);
	       	if (audioService.hasTrack()) {
	       		seekBar.setMax(audioService.getDuration());
	       		// The title is replaced only when none is cached, none was set, or it shows
	       		// no_track, so error text set by the ERROR broadcast stays.
	       		if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	       			setTrackTitle(audioService.getNowPlayingText());
	       		}
	        	int seekPosition = audioService.getPosition();
	        	// A position or duration of -1 is shown as 0:00.
	        	if (seekPosition != -1) {
	        		seekBar.setProgress(seekPosition);
	                setCurrentTime(TimeFormatter.format(seekPosition));
	        	}
	        	else {
	        		seekBar.setProgress(0);
	        		setCurrentTime("0:00");
	        	}
	        	int trackDuration = audioService.getDuration();
	        	if (trackDuration != -1) {
	                setTotalTime(TimeFormatter.format(trackDuration));
	        	}
	        	else {
	                setTotalTime("0:00");
	        	}
       			if (audioService.isPlaying()) { 
        			// Starts the once-a-second refresh chain; progressUpdater reschedules itself
        			// while playback continues.
        			seekBar.postDelayed(progressUpdater, 1000); 
        		}
	        }
	        else {
	            seekBar.setProgress(0);
	        }
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                // Only drags by the user seek, and only the playlist the service plays is
	                // moved; programmatic setProgress calls arrive with fromUser false.
	                if (fromUser && audioService != null) {
	                	if (isPlayingThisPlaylist()) {
		                    audioService.seekTo(progress); 
	                	}
	                	setCurrentTime(TimeFormatter.format(progress));
	                }
				}
	        });
			
	        setPlayPauseVisible(audioService.isPlaying());
		}
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
    		setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.notifyDataSetChanged();
            }
        }
    }

	// Updates the seek bar and current time once per second while playing
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms while the service is playing. The chain ends when playback
		// stops, or when onStop nulls seekBar and the next run finds it missing.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
    
	/**
	 * Each tick flips the current time between visible and invisible; the tick rate lives in
	 * BlinkTimer. startBlink runs it for paused tracks, and stopBlink makes the time visible
	 * again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
	    	if (currentTimeView != null) {
	        	if (blinkOn) {
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	}
	        	else {
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	}
	        	blinkOn = !blinkOn;
	        }
        }
	});
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file fits the
	 * max age; the receiver then expands instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.LOAD", null, this, Audio39560_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39560_playlist.json");
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }
	
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.action.SAVE", null, this, Audio39560_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39560_playlist.json");
		// The playlist to save goes to the manager statically before the SAVE intent starts.
		Audio39560_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
    }
	
    private boolean blinkOn = false;

    /**
     * The pause button shows only when the argument is true and the service plays this playlist;
     * play and pause are always opposite.
     */
    private void setPlayPauseVisible(boolean showPlayer) {
        boolean pauseVisible = (showPlayer && isPlayingThisPlaylist());
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
       	if (playButton != null) {
       		if (pauseVisible) {
       			playButton.setVisibility(View.GONE);
       		}
       		else {
       			playButton.setVisibility(View.VISIBLE);
       		}
       	}
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
       	if (pauseButton != null) {
	        if (pauseVisible) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
        		pauseButton.setVisibility(View.GONE);
	        }
       	}
    }

    private void updateModeIcons() {
    	// Icons follow the stored modes, not the playlist fields.
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * SHUFFLE only recolors the current drawable to the active color; SEQUENTIAL resets the
     * drawable and uses the inactive color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleX) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleX) {
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
    
    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable,
     * active and inactive in color.
     */
    private void updateRepeatIcon(RepeatMode repeatX) {
    	ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatX) {
	    	case ONE_TRACK:
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case ALL_TRACKS:
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				// This SRC_IN filter replaces the one set on the line above, so the active color
				// is what shows.
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case OFF:
	    	default:
	    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	}
		}
    }
    
    /**
     * Ignores null or empty text and reuses one Toast, so fast taps replace the message instead of
     * stacking.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	
        	if (toast != null) {
        		toast.setText(text);
        		toast.show();
        	}
        }
    }
    
    private void setTotalTime(String trackDurationText) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(trackDurationText);
    	}
    }
    
    private void setCurrentTime(String currentTimeString) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(currentTimeString);
    	}
    }
    
    /**
     * statusText is recorded even when the title view is missing, so saved state and later checks
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
    	if (titleView == null) {
    		titleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
    }
    
    /**
     * Acts only when currentTimeView has been found, which setCurrentTime does on first use.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
        	blinkTimer.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
    	if (blinkTimer != null) {
    		blinkTimer.start();
    	}
    }
    
    /**
     * True only when the cache service is bound, the URL is non-empty and the path the service
     * returns exists on disk.
     */
    private boolean isCacheFileReady(String fileUrl) {
    	boolean cacheFileReady = false;
    	if (audioCacheService != null && fileUrl != null && fileUrl.length() > 0) {
	       	String cacheFile = audioCacheService.getFilePath(fileUrl);
	       	File file = new File(cacheFile);
	       	if (file.exists()) {
	       		cacheFileReady = true;
	       	}
    	}
    	
    	return cacheFileReady;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection merges the "audio_cache.dat" data and then selects this screen's own
            // cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	cacheBound = true;
        	
    		audioCacheService.mergeAndDelete("audio_cache.dat");
    		audioCacheService.setCurrentFile("Audio39560_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	cacheBound = false;
        	metadataLoader = null;
        }
    };
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private static boolean firstLaunch = true;

	/**
	 * Null metadata or the StreamMetadata.empty() instance, compared by reference, leaves only the
	 * item title. Otherwise the song title goes below the item title after two line separators,
	 * and the status, listener counts, peak, max and bitrate become separate lines in
	 * trackInfoShoutcast. The description always comes from the item.
	 */
	private void updateTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
		if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
	    	trackInfoTitle = audioItem.title;
        	trackInfoArtist = "";
	    	trackInfoAlbum = "";
	    	trackInfoYear = "";
	    	trackInfoShoutcast = "";
		}
		else {
        	String lineSeparator = System.getProperty("line.separator");
        	if (streamMetadata.getSongTitle().length() > 0) {
        		trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
        	}
        	else {
        		trackInfoTitle = audioItem.title;
        	}
        	trackInfoArtist = "";
        	trackInfoAlbum = "";
        	trackInfoYear = "";
        	// A nonzero status selects the online text; zero selects offline.
        	trackInfoShoutcast = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
        		lineSeparator + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) +
        		lineSeparator + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) +
        		lineSeparator + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) +
        		lineSeparator + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
		}
    	trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Uses the file's title, artist, album and year, falling back to the item title when the
	 * metadata title is null or empty; null metadata leaves only the item title.
	 */
	private void updateTrackInfo(AudioItem audioItem, TrackMetadata fileMetadata) {
		if (fileMetadata != null) {
        	String title = fileMetadata.title;
			if (title == null || title.isEmpty()) {
				title = audioItem.title;
        	}
        	trackInfoTitle = title;
        	trackInfoArtist = fileMetadata.artist;
        	trackInfoAlbum = fileMetadata.album;
        	trackInfoYear = fileMetadata.year;
    		trackInfoShoutcast = "";
		}
		else {
	    	trackInfoTitle = audioItem.title;
        	trackInfoArtist = "";
	    	trackInfoAlbum = "";
	    	trackInfoYear = "";
	    	trackInfoShoutcast = "";
		}
    	trackInfoDescription = audioItem.description;
	}

	/**
	 * Looks the seek bar up if it is not cached, then zeroes it and the time text.
	 */
	private void resetProgressView() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
		setCurrentTime("0:00");
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    public AudioCacheServiceReceiver() { }

	    @Override
		public void onReceive(Context context, Intent intent) {
	    }
	}

	/**
	 * Reconciles cache records with files on disk and with playback in the background. It reads
	 * the activity's playlist and services through the activity field. A cached record whose file
	 * is not ready is marked unsaved; a DOWNLOADED one becomes saved or NONE. With a service,
	 * stale PLAYING or STREAMING records of other tracks become STOPPED, and the current track
	 * takes the service's state.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio39560 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			{
				Playlist playlist = activity.currentPlaylist;
				if (playlist != null && activity.audioCacheService != null) {
					// With cache checks off, checkCacheFiles is false, so every cached record
					// counts as not ready and is marked unsaved.
					boolean checkCacheFiles = CacheSettings.isCacheEnabled();
					boolean autodownloadStreams = CacheSettings.isAutoDownloadEnabled();
					AudioService service = activity.audioService;
					if (service != null) {
						boolean playlistsMatch = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
			    		// When the service plays another playlist, AudioItem.empty() stands in for
			    		// its current item in the isSameAs checks below.
			    		AudioItem currentAudioItem = (playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
			    		int trackCount = activity.currentPlaylist.size();
			    		// The loop also tests isCancelled, so cancel from onStop stops it between
			    		// tracks.
			    		for (int i = 0; i < trackCount && !isCancelled(); ++i) {
			    			AudioItem audioItem = activity.currentPlaylist.getItem(i);
			    			if (audioItem != null) {
		    					String trackUrl = audioItem.uri;
		    					boolean itemIsPlaying = audioItem.isSameAs(currentAudioItem);
			    				if (activity.audioCacheService.containsItem(trackUrl)) {
			    					final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
			    					if (cacheItem.cached) {
				    					boolean cacheFileReady = (checkCacheFiles && activity.isCacheFileReady(cacheItem.fileName));
			    						if (!cacheFileReady) {
			    							activity.audioCacheService.setSaved(trackUrl, false);
			    							needsRefresh = true;
			    						}
			    					}
			    					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    					boolean cacheFileReady = (checkCacheFiles && activity.isCacheFileReady(cacheItem.fileName));
			    						if (cacheFileReady) {
			    							activity.audioCacheService.setSaved(trackUrl, true);
			    						}
			    						else {
			    							activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
			    						}
		    							needsRefresh = true;
			    					}

									CacheItem.CacheState state = cacheItem.state;
			    					// QUEUED records start downloading when auto-download is on
			    					// and the item is downloadable and not live.
			    					if (autodownloadStreams && (state == CacheItem.CacheState.QUEUED)) {
			    						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadUrl(audioItem.uri);
			    						}
			    					}
			    					else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
			    						if (!playlistsMatch || !itemIsPlaying) {
			    							// Reset a stale playing or streaming state
				    						activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
				    						needsRefresh = true;
			    						}
			    					}
			    				}
			    				
			    				// The current track's record takes STREAMING or PLAYING while the
			    				// service plays, and PAUSED while it is paused.
			    				if (playlistsMatch && itemIsPlaying) {
						            if (activity.audioService.isPlaying()) {
						            	if (activity.audioService.isStreaming()) {
						            		activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
						            	}
						            	else {
						            		activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
						            	}
	    					    		needsRefresh = true;
						            }
						            else if (activity.audioService.isPaused()) {
						            	activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
						    			needsRefresh = true;
						            }
			    				}
			    			}
			    		}
			    	}
			    	else {
			    		int trackCount = activity.currentPlaylist.size();
			    		for (int i = 0; i < trackCount && !isCancelled(); ++i) {
			    			AudioItem audioItem = activity.currentPlaylist.getItem(i);
			    			if (audioItem != null) {
			    				String trackUrl = audioItem.uri;
			    				if (activity.audioCacheService.containsItem(trackUrl)) {
			    					final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
			    					if (cacheItem.cached) {
			    						boolean cacheFileReady = (checkCacheFiles && activity.isCacheFileReady(cacheItem.fileName));
			    						if (!cacheFileReady) {
			    							activity.audioCacheService.setSaved(trackUrl, false);
			    							needsRefresh = true;
			    						}
			    					}
			    					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			    	        			boolean cacheFileReady = (checkCacheFiles && activity.isCacheFileReady(cacheItem.fileName));
			    						if (cacheFileReady) {
			    							activity.audioCacheService.setSaved(trackUrl, true);
			    						}
			    						else {
			    							activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
			    						}
			    						needsRefresh = true;
			    					}
			    				}
			    			}
			    		}
			    	}
		    	}
		    	else if (activity.currentPlaylist != null) {
		    		AudioCacheService cacheService = activity.audioCacheService;
		    	}
			}

			// Boxed, because the raw AsyncTask passes results as Object.
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needsRefresh = ((Boolean)result).booleanValue();
			// A cancelled task or one with no changes leaves the list as is.
			if (!isCancelled() && needsRefresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
				}
			}
		}

		@Override
		protected final void onCancelled() { }
	}
    
    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
     * restore the stored modes, merge the service position and rebuild the adapter; LOADED also
     * saves and refreshes the controls. NOT_LOADED falls back to expanding, and ERROR hides
     * progress only for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Computed before currentPlaylist is replaced, so it compares the service with the
		        // old playlist: true when the service holds none or the same one, false without a
		        // service.
		        final boolean playlistsMatch = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist) : false);
		        RepeatMode repeatMode = getRepeatMode();
		        ShuffleMode shuffleMode = getShuffleMode();
				
		        Playlist mgrPlaylist = Audio39560_PlaylistManager.getCurrentPlaylist();
		    	if (mgrPlaylist != null) {
		    		currentPlaylist = mgrPlaylist;
		    		
		    		currentPlaylist.repeatMode = repeatMode;
		    		currentPlaylist.shuffleMode = shuffleMode;
		    		
		    		Audio39560.this.mergePlaylist(currentPlaylist);
		    		Audio39560.this.setupAdapter();
		    		Audio39560.this.updateModeIcons();
				    // Saved again so the file holds the merged state and modes.
				    Audio39560.this.savePlaylist();
				    
				    if (playlistsMatch) {
			        	audioService.setPlaylist(currentPlaylist);
			        	audioService.startPosition = 0;
				    }
				    
				    Audio39560.this.refreshUi();

			        if (audioService != null
		            	&& isPlayingThisPlaylist()
		            	&& audioService.getState() == PlaybackState.Paused) {
		            	startBlink();
		            }
		    	}
			}
	        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No saved playlist fits, so it is rebuilt by expanding.
	        	Audio39560.this.expandPlaylist();
	        }
	        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        final boolean playlistsMatch = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist) : false);
		        RepeatMode repeatMode = getRepeatMode();
		        ShuffleMode shuffleMode = getShuffleMode();
				
		        Playlist mgrPlaylist = Audio39560_PlaylistManager.getCurrentPlaylist();
		    	if (mgrPlaylist != null) {
		    		currentPlaylist = mgrPlaylist;
		    		
		    		currentPlaylist.repeatMode = repeatMode;
		    		currentPlaylist.shuffleMode = shuffleMode;
		    		
		    		Audio39560.this.mergePlaylist(currentPlaylist);
		    		Audio39560.this.setupAdapter();
		    		Audio39560.this.updateModeIcons();
				    
				    if (playlistsMatch) {
			        	audioService.setPlaylist(currentPlaylist);
			        	audioService.startPosition = 0;
				    }
		    	}

    			// The progress hides even when the manager returned no playlist.
    			Audio39560.this.hideRefreshAction();
	        }
	        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        }
	        else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39560.PlaylistManager.broadcast.ERROR".equals(action)) {
		        String statusText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
		    	if (statusText == null) {
		    		return;
		    	}
		    	// valueOf throws if the status text is not a constant name.
		    	PlaylistStatus status = PlaylistStatus.valueOf(statusText);
		    	switch (status) {
		    	case ERROR_LOADING:
		    		break;
		    	case ERROR_SAVING:
		    		break;
		    	case ERROR_EXPANDING:
				    Audio39560.this.hideRefreshAction();
		    		break;
		    	}
			}
	    }
	}

	/**
	 * Carries the service's playback position into a freshly loaded playlist, then hands it to the
	 * service. If the service's playlist differs from currentPlaylist and is not the same playlist
	 * as the new one, it returns at once and the service keeps its own. Without a service
	 * playlist, the new one is handed over unchanged.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		
		Playlist mgrPlaylist = audioService.getPlaylist();
		if (mgrPlaylist != null) {
			Playlist.checkState();

			if (!mgrPlaylist.isEqualTo((Object)currentPlaylist)) {
				if (!mgrPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				
				// Example: the service's playlist says index 3, but the item there differs from
				// the service's current item. That item is then searched in the new playlist,
				// first as an item, then by URI; if found at 5, index 5 becomes current.
				int trackIndex = mgrPlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSame(mgrPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						trackIndex = newPlaylist.indexOf(audioItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
					}
					else {
						trackIndex = -1;
					}
				}

				// An index that is not found (-1) leaves the new playlist's current index
				// unchanged.
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}

			// The new playlist takes the service's playback state whenever the service holds a
			// playlist.
			newPlaylist.playerState = audioService.getState();
		}
		
    	audioService.setPlaylist(newPlaylist);
    	audioService.startPosition = 0;
    }
}
