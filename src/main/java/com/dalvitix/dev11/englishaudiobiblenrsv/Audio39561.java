/*
 * Runs one screen that lists a playlist of audio tracks and holds the player controls for it. The
 * screen binds to AudioService for playback and to AudioCacheService for cached downloads. It
 * listens for local broadcasts from the audio service and from Audio39561_PlaylistManager, which
 * loads, expands and saves the playlist in the background. The activity keeps its own Playlist and
 * hands it to the service. isPlayingPlaylist decides whether service state is shown in the UI, and
 * shuffle and repeat modes are stored in SharedPreferences. Service binding and receivers are set
 * up in onStart and released in onStop, so their callbacks only arrive between those two calls.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.text.format.DateUtils;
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

import com.dalvitix.dev11.englishaudiobiblenrsv.CacheItem.CacheState;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.AdvanceReason;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.LoadMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the track click and context-menu
 * listener that PlaylistAdapter calls for each row.
 */
public class Audio39561 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances because it is static; isAdEnabled asks it whether ads are on for
	 * this screen.
	 */
	private static AndromoActivity.ActivityHelper dialogHelper = new AndromoActivity.ActivityHelper();
	private int controlsColor;
    private String statusText;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * trackInfoScrollY and the trackInfo strings below hold what the track info dialog (id 2)
	 * shows. onSaveInstanceState writes them and onCreate reads them back, so the dialog keeps its
	 * content after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3), read in
	 * onPrepareDialog to start the fetch, and cleared by showTrackInfo, by cancelling the progress
	 * dialog or by an asset open error.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask pendingInfoTask;
	volatile String lastInvalidUrl;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to spin the refresh action made before the menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When true, the next service connection or playlist refresh starts track 0 if the service is
	 * stopped or paused on another playlist; each of those paths clears it afterwards.
	 */
	private boolean refreshPending;
	/**
	 * True when the track resources can be expanded by the playlist manager; it decides between
	 * the load and expand path and the direct build path in onCreate, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether the refresh item stays in the options menu; it is kept across recreation
	 * through the saved state bundle.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfig;
    private boolean shareActionEnabled = true;
	boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Only used as the index passed to AudioLabels.getLabel when the share text would otherwise be
	 * empty.
	 */
	int currentTrackIndex = -1;
	/**
	 * -1 means no request is pending. Values 1, 2 and 3 stand for ringtone, notification and
	 * alarm, and double as the permission request code, so onRequestPermissionsResult can map the
	 * code back to a RingtoneManager type.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * task callbacks in showTrackInfo and onPrepareDialog run where views may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch Intent extra "AutoPlayTrack", read only on a fresh start. It is
	 * reset to -1 after one attempt, so auto-play happens at most once per launch.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Runs when the bind from onStart or playTrack completes. It syncs the activity's playlist
	 * with the one the service holds and then consumes any pending auto-play or refresh request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service object and cast it to the real subclass
			// That way we can call public methods on the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Set before refreshPlayerUi, which needs audioService to decide whether the seek bar
			// and buttons are live.
			serviceBound = true;
			refreshPlayerUi();

			// A service already paused on this playlist gets the blinking time display back,
			// because the PAUSED broadcast was sent while the receiver was not registered.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// Three cases: the service has no tracks, so it takes ours; it holds the same
			// playlist, so we adopt its instance, sharing current index and state, and rebind the
			// adapter; or it plays something else and keeps it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on the activity and the service share one Playlist object, so
					// index changes made on either side are seen by both.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play only starts when the service is stopped, or when it is paused on a
				// different playlist. A pause on this playlist keeps its position. Example: with
				// autoPlayTrackIndex 4 and the service stopped, track 4 plays and the index drops
				// back to -1.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					// Clearing both flags here stops refreshPlaylistView from starting a second
					// track for the same request.
					autoPlayTrackIndex = -1;
					refreshPending = false;
				} else if (refreshPending) {
					// A refresh with no explicit track starts from the first entry.
					playTrack(0);
					refreshPending = false;
				}
			}
			// The indicators follow the stored modes, not the service's, since the modes are read
			// from preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

        }

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the service unexpectedly disconnects,
			// not when the client unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// Get the service object and cast it to the real subclass
			// That way we can call public methods on the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Two file names are handed over in a fixed order: the shared name goes to
			// mergeAndDelete first, then the activity's own name becomes current through
			// setCurrentFile.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio39561_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// The loader depends on the cache service, so it is dropped together with the binding.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. titleBlinkOn starts
	 * false, so the first tick hides the view. It is started when playback pauses and halted by
	 * stopTitleBlink or onDestroy.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current-time text from the service position. A position of -1
	 * means none is known and shows 0:00. It posts itself again every 1000 ms only while the
	 * service reports playing, so the loop ends on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// Passes -1 straight to setProgress, which clamps it to the bar's minimum, so the
				// bar reads as empty.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Repeat every second
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Ignores every broadcast while the service is not playing this activity's playlist, so
	 * another screen's playback never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
				int playerType = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is missing or names no PlaybackState, so the
				// service must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				switch (state) {
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Stopped: {
						// onStop nulls seekBar, so a broadcast that arrives before refreshPlayerUi
						// runs again looks the view up once more.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Blanks the title only when it shows real text; the no-track message is
						// left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Paused: {
						// Pause shows the play button and starts the blinking time display.
						// Playing, Stopped and Preparing all stop the blink.
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
				}
				// Rows show per-track play state, so any state change redraws the whole list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Moves the bar and time text to the position carried in the extra, 0 if it is
					// missing.
					int newPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track message. While the service is
				// stopped, other text is blanked unless the title already shows no-track.
				if (text != null && text.length() != 0) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title unchanged.
				String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// PLAYLIST_LOADED: the manager read the playlist from its file. The fresh copy
			// replaces the service's playlist when the service has none or holds the same one.
			if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the playlist field changes, because the comparison is made
				// against the old playlist.
				boolean replacedPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						replacedPlaylist = true;
					}
				}
				// Modes are read from preferences before the swap, so the loaded playlist gets the
				// user's current modes, not the ones it was saved with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio39561_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Written back at once so the file carries the current modes. The EXPANDED
					// branch skips this step because expandPlaylist asks the manager to save after
					// expanding.
					savePlaylist();
					// audioService cannot be null here, since replacedPlaylist only turns true
					// inside the null check above.
					if (replacedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was found, so one is built from the track resources by
				// expanding.
				expandPlaylist();
			} else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacedPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						replacedPlaylist = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio39561_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Same replacement rule as the loaded branch, followed by stopping the refresh
					// spinner whether or not a playlist came back.
					if (replacedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
				if (result != null) {
					// Enum.valueOf throws on a status name this enum does not contain.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist. When the service has no
		// playlist, the new one is handed over with no index matching.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's playlist equals the current one, the index is left alone.
				// When it is a different playlist altogether, the method returns and the service
				// keeps what it plays.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Starts from the service's index and keeps it only if that slot still holds
					// the service's current item. Otherwise the item is searched in the new
					// playlist, first as an item and then by uri. Example: index -1, current item
					// found at 5, so 5 becomes the new index.
					int currentItemIndex = servicePlaylist.getCurrentIndex();
					if (currentItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentItemIndex = newPlaylist.indexOf(currentItem);
							if (currentItemIndex == -1) {
								currentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentItemIndex = -1;
						}
					}
					// An index of -1, or one past the end, is not applied, so the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(currentItemIndex)) {
						newPlaylist.setCurrentIndex(currentItemIndex);
					}
				}
				// Copies the service's playback state so the saved playlist and row states match
				// the service.
				newPlaylist.playerState = audioService.getState();
			}
			// startPosition is reset so the service does not resume a stale offset into a track
			// that may now sit at another index.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    /**
     * -1 means no palette color, so the accent is the text color of the toolbar theme. Any other
     * value is used as the accent directly. The tint is the theme's secondary text color derived
     * from the accent. The accent goes on the transport buttons, title and times; the tint goes on
     * the shuffle and repeat indicators.
     */
    private void applyThemeColors(int paletteColor)
    {
        if (paletteColor == -1) {
            int theme_res_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme attribute is missing, and the accent keeps its
            // previous value.
            if (theme_res_id != 0) {
                int context = ThemeUtils.getThemeColor(this, theme_res_id);
                accentColor = ThemeUtils.getTextColor(context);
            }
        } else {
            accentColor = paletteColor;
        }
        // Falls back to the accent when the theme lookup below finds nothing.
        tintColor = accentColor;
        int theme_res_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_res_id != 0) {
            int context = ThemeUtils.getThemeColor(this, theme_res_id);
            tintColor = ThemeUtils.getSecondaryTextColor(context, accentColor);
        }
        // Each view is looked up and checked for null, so layouts without one of these controls
        // still work.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The update*Indicator methods later repaint these with the accent when a mode is on, so
        // the tint here marks the off state.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
    }

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio39561_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// broadcastManager must exist before onStart registers receivers, so it is set right after
		// super.onCreate.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio39561_activity_title);

		// Puts the music_controls layout into the stub. setInflatedId(NO_ID) makes the inflated
		// root keep the id given in its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, because the view is used without a null check.
		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
		playlistView = recyclerView;
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean loadNow = false;
		// When restoring, loadNow turns true if the info dialog was open or a fetch was pending.
		// The playlist then reloads with a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			loadNow = showingTrackInfo || pendingAudioItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a fresh start reads the launch extras, so recreating the activity, for instance on
		// rotation, does not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// While the manager is idle, an expandable playlist is requested from the manager, with a
		// reply by broadcast. Otherwise it is built here from the resource arrays and shown at
		// once.
		if (!Audio39561_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39561_track_types,
					R.array.Audio39561_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: loadNow false passes DateUtils.DAY_IN_MILLIS (86,400,000 ms), so a
				// saved file up to a day old is accepted.
				loadPlaylist(loadNow?0:DateUtils.DAY_IN_MILLIS);
			} else {
				// The same path, modes and owner are used in expandPlaylist, so both routes build
				// playlists that isSamePlaylist can match.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio39561/playlist_342287_214224_39561";
				playlistExpander = playlistExpander.addTracks(this,
							R.array.Audio39561_track_files,
							R.array.Audio39561_track_titles,
							R.array.Audio39561_track_descriptions,
							R.array.Audio39561_track_types);
				playlistExpander.loadMode = LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy and will broadcast its result. Flags are recomputed only
			// on a fresh start, because a restore already read them from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio39561_track_types,
						R.array.Audio39561_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio39561_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, rootLayout);
		// Records the display rotation at creation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
        // Applies the theme colors once views exist, with -1 meaning no palette color.
        applyThemeColors(-1);
	}

	/**
	 * Paints the controls background only when a palette color is given, -1 meaning none. The tint
	 * argument then goes to the single-argument overload as its palette color, so -1 there falls
	 * back to the theme.
	 */
	@Override
	protected final void applyThemeColors(int paletteColor, int tintColor)
	{
		if (paletteColor != -1) {
			controlsColor = paletteColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(tintColor);
	}

	/**
	 * Gives "audio_event": "Audio".toLowerCase() is "audio", then "_event" is appended.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers three local receivers, each created only when its field is
	 * null. onStop releases them and nulls the fields, so every start gets exactly one
	 * registration.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested blocks a second bind while the first is still connecting. onStop
		// clears it together with serviceBound.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent sendIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
					AudioService.class);
			sendIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
			bindService(sendIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is not guarded by a pending flag, so its state depends only on
		// cacheBound.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// TRACK_CHANGED is part of the filter, but only the four actions tested in
		// AudioServiceReceiver change the UI.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the services connect, so the player first shows its idle state and is
		// refreshed again on connection.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are checked. An expansion finished while stopped is started
		// again through the manager, and a saved file is reloaded with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio39561_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

		// The list position and play state are saved on every pause, so refreshPlaylistView can
		// scroll back later.
		savePlaybackState();
		// Reset here because it is only set while a configuration change is retaining state.
		retainingConfig = false;
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, rootLayout);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Not saved while the manager is already saving or expanding; expansion saves by itself.
		if (playlistExpandable && !Audio39561_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling with interruption ends the reconcile loop, which checks isCancelled on each
		// pass, and onPostExecute then skips the adapter refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Cleared so the next onStart binds again.
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		// Cached views are dropped so the next refresh looks them up again against the current
		// layout.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected final boolean isAdEnabled()
	{
		return dialogHelper.isEnabled(this, "none");
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a pending info fetch so its callback does not show dialogs for an activity being
		// destroyed.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingAudioItem = null;

		audioService = null;

		// Stops the blink ticks, which would otherwise keep touching currentTimeView.
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set only here, between stop and destroy for a configuration change, and cleared on the
		// next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingAudioItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		// The keys written here must match those read in onCreate, including "LastBad7Html" and
		// "GettingTrackInfo".
		savedInstanceState.putString("LastBad7Html", lastInvalidUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the previously stored value is written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
				if (trackInfoScrollView != null) {
					trackInfoScrollY = trackInfoScrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	/**
	 * Reconciles the cache service's records for each track with the files on disk and with the
	 * service's playback state. activity must be set before execute, and doInBackground reads the
	 * activity's fields from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio39561 activity;

		@Override
		protected Boolean doInBackground(Void... args)
		{
			boolean changed = false;

			// Needs both a playlist and a bound cache service. With only a playlist, the result is
			// false and no rows refresh.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				// With the audio service present, play-state marks are fixed too; without it, only
				// file presence is checked.
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, so no row is treated as the current track.
					if (playingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					int i = 0;
					while (i < trackCount && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							// Only tracks the cache service already knows about are reconciled;
							// unknown uris are skipped.
							if (activity.audioCacheService.containsItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
								// A record flagged cached whose file is gone is marked unsaved.
								// With caching disabled, filePresent stays false, so every cached
								// record is marked unsaved.
								if (cacheItem.cached) {
									boolean filePresent = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file != null && file.exists()) {
												filePresent = true;
											}
										}
									}
									if (!filePresent) {
										activity.audioCacheService.setSaved(source, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED record not yet flagged cached becomes saved if
									// its file exists, or goes back to NONE if not. Both outcomes
									// count as a change.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean filePresent = false;
										if (cacheEnabled) {
											if (activity.audioCacheService != null && cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0) {
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												if (file != null && file.exists()) {
													filePresent = true;
												}
											}
										}
										if (filePresent) {
											activity.audioCacheService.setSaved(source, true);
										} else {
											activity.audioCacheService.setState(source, CacheState.NONE);
										}
										changed = true;
									}
								}
								// QUEUED tracks start downloading when auto-download is on, but
								// never live streams or items that cannot be downloaded.
								CacheState state = cacheItem.state;
								if (queueEnabled && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadUrl(item.uri);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a row that is not the
									// service's current track is reset to STOPPED.
									if (!playingPlaylist || !currentTrack) {
										activity.audioCacheService.setState(source, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's row is marked STREAMING or PLAYING from the
							// service, or PAUSED, whether or not the cache knew the uri before.
							if (playingPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(source, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(source, CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(source, CacheState.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					}
				} else {
					// Same file checks as above, without any play-state marks.
					int trackCount = activity.playlist.size();
					int i = 0;
					while (i < trackCount && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							if (activity.audioCacheService.containsItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
								if (cacheItem.cached) {
									boolean filePresent = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file != null && file.exists()) {
												filePresent = true;
											}
										}
									}
									if (!filePresent) {
										activity.audioCacheService.setSaved(source, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean filePresent = false;
										if (cacheEnabled) {
											if (activity.audioCacheService != null && cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0) {
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												if (file != null && file.exists()) {
													filePresent = true;
												}
											}
										}
										if (filePresent) {
											activity.audioCacheService.setSaved(source, true);
										} else {
											activity.audioCacheService.setState(source, CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
						i++;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// True when any record changed; onPostExecute then redraws the list.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task leaves the list alone even if records changed before cancellation.
			if (!isCancelled()) {
				if (result.booleanValue()) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Audio39561_PlaylistManager.class);
		// Gives the manager a playlist with the same path, modes and owner as onCreate, but with
		// no tracks; the manager adds tracks from the resource ids in the extras.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio39561/playlist_342287_214224_39561";
		playlistExpander.loadMode = LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio39561_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		// Resource ids, not contents, are sent, so the manager reads the arrays itself.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39561_track_files);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39561_track_titles);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39561_track_descriptions);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39561_track_types);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39561_playlist.json");
		// Asks the manager to write Audio39561_playlist.json once expanded, which is why the
		// EXPANDED branch of the receiver does not save.
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until the manager broadcasts EXPANDED or an expansion error.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It scrolls to the
	 * "listIndex" stored by savePlaybackState and then acts on any pending auto-play or refresh
	 * request once the service is bound.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null) {
			return;
		}
		// The activity passes itself as both click listeners and as the context.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio39561));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is the per-activity store, separate from the shared store behind
		// getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Without a bound service, both pending requests wait for onServiceConnected.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Auto-play starts when the service is stopped, or when it is paused on a
					// different playlist. A pause on this same playlist is left alone, so its
					// position is kept.
					if (audioService.isStopped()) {
						playTrack(autoPlayTrackIndex);
					} else if (audioService.isPaused()) {
						if (!playingPlaylist) {
							playTrack(autoPlayTrackIndex);
						}
					}
					autoPlayTrackIndex = -1;
				} else {
					// Returns without clearing anything when no refresh is pending.
					if (!refreshPending) {
						return;
					}
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused()) {
						if (!playingPlaylist) {
							playTrack(0);
						}
					}
				}
				// Cleared after an auto-play or refresh attempt whatever its outcome, so each
				// request runs once.
				refreshPending = false;
			}
		}
	}

	@Override
    public final void onTrackClick(int position)
	{
		// Negative positions are ignored, since they name no row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String actionName = getEventName();
		String activityTitle = getString(R.string.Audio39561_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39561");
	}

	private void playTrack(final int position)
	{
		// The index is set before the playlist goes to the service, so the service sees the chosen
		// track as current.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The track is read through the adapter, so playlistView must exist and adapter positions
		// must match playlist indices.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				// Handing over the playlist here moves the service onto this screen's tracks,
				// replacing any other playlist it was playing.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				// The play action comes from the service instance, and the track index rides along
				// as an extra.
				Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				sendIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
				startService(sendIntent);
				// Forces the next setTrackTitle to look the title view up again.
				trackTitleView = null;
				// When not bound, the same Intent is used to bind, so the UI syncs on connection;
				// otherwise the UI refreshes at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(sendIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Named store holding REPEAT_MODE and PLAYLIST_MODE. It is kept apart from the per-activity
	 * store used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and the playlist, repaints the indicator, stores the name
	 * with commit, which writes synchronously, and shows feedback only when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String feedback)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Turning shuffle on reorders the local playlist. The service playlist is shuffled as well
	 * unless hasSameOrder reports that the two already match, which keeps a playlist object shared
	 * with the service from being shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String feedback)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Without a local playlist, sameTracks is false, so the service playlist gets
			// shuffled.
			boolean sameTracks = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (!sameTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Reads the stored name with OFF as default. Enum.valueOf throws on an unknown stored name, so
	 * the fallback chain below only runs when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default, the PLAYLIST_MODE key, and the
	 * same valueOf rule.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager == null) {
			return;
		}
		// -1 means no row is fully visible, for instance an empty list, and is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		// playerState and currentTrack are written only when a playlist exists; listIndex always
		// is.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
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
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareMenuItem = null;
		// When sharing is on, the share item is forced into the action bar with its icon;
		// otherwise it is taken out of the menu.
		if (shareActionEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Show refresh action button if playlist can be expanded
		if (needRefreshAction) {
			// The refresh item is kept so start and stop of the spinner can expand and collapse
			// its action view, and a spin requested earlier is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Goes to the base class's createOptionsMenu, not onCreateOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				// Runs each time the menu opens, so the checked submenu items always follow the
				// stored modes, not just those at menu creation.
				int menuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(menuItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem subItem = subMenu.findItem(menuItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.share: {
				String label = "";
				// Share text takes the service's now-playing text, skipping the no-track message,
				// followed by the uri of a remote item. Without a track in the service, the
				// playlist's current item is used instead.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						label = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (label.length() > 0) {
							label += " ";
						}
						label += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					label = buildShareText(item);
				}
				// When all sources give nothing, a label from AudioLabels for currentTrackIndex is
				// used.
				if (label.length() == 0) {
					String trackName = AudioLabels.getLabel(this, currentTrackIndex);
					label = getString(R.string.listening_to, trackName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, label);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(this, R.string.no_current_track, duration);
				toast.show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(sendIntent);
				}
				handled = true;
				break;
			}
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// the item.
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			// The repeat choices only apply with a playlist; without one, handled stays false and
			// super gets the item.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back after the new playlist arrives.
				savePlaybackState();
				expandPlaylist();
				String actionName = getEventName();
				String activityTitle = getString(R.string.Audio39561_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39561");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
		}
		return handled ? handled : super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * True only when the service's playlist is the same playlist as this screen's; most UI updates
	 * are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		// Invalid positions get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// The group id encodes the action and the item id carries the track position;
			// onContextItemSelected reads both back.
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs the flag and a phone radio; notification, alarm and share need
		// only their flags.
		if (ringtoneEnabled) {
			if (isPhoneCapable()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the track position, and -1 goes straight to the base class.
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						// Setting a sound first needs system settings write access, then external
						// storage access. Each step may open a dialog or system screen and resume
						// later through pendingSoundType and pendingTrackIndex.
						if (canWriteSettings()) {
							requestStorageAndSet(1, index);
						} else {
							requestWriteSettingsAndSet(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(2, index);
						} else {
							requestWriteSettingsAndSet(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(3, index);
						} else {
							requestWriteSettingsAndSet(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						String label = "";
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String actualLabel = buildShareText(audioItem);
								// An empty share text falls back to the AudioLabels label; no
								// Intent is sent when the item or playlist is missing.
								if (actualLabel.length() == 0) {
									String trackName = AudioLabels.getLabel(this, currentTrackIndex);
									label = getString(R.string.listening_to, trackName);
								} else {
									label = actualLabel;
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, label);
							} else {
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// The item is parked in pendingAudioItem, and showDialog(3) leads to
				// onPrepareDialog, which starts the metadata fetch.
				case 6: { // Show track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							boolean isStream = item.type.isLiveStream();
							pendingAudioItem = item;
							showDialog(3);
						}
					}
					break;
				}
				// Download then play. A PendingIntent for the PLAY action, carrying index,
				// playlist id, manager prefix, title and a nested PendingIntent that reloads the
				// playlist file, is given to the cache service directly or inside a DOWNLOAD
				// Intent.
				case 11: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Fresh request codes keep these PendingIntents apart from earlier
							// ones built with equal Intents, which flags 0 would otherwise return
							// as the existing one.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent(
									"com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", 
									null, 
									this, 
									AudioService.class);
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							String  actionPrefix = Audio39561_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
							}
							Intent requestPlaylistLoadIntent = Audio39561_PlaylistManager.createLoadIntent(this, "Audio39561_playlist.json");
							playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), requestPlaylistLoadIntent, 0));
							PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (intent != null) {
								// Calls the bound service directly when available; otherwise the
								// same request starts the service by Intent.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, intent);
								} else {
									Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", intent);
									startService(cacheIntent);
								}
								String actionName = getEventName();
								String activityTitle = getString(R.string.Audio39561_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio39561");
							} else {
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
					break;
				}
				// Download only, with AUTOPLAY false, and never for live streams or items that
				// cannot be downloaded.
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadUrl(item.uri);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen row.
				case 14: {
					playTrack(index);
					String actionName = getEventName();
					String activityTitle = getString(R.string.Audio39561_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39561");
					break;
				}
				case 15: {
					playTrack(index);
					String actionName = getEventName();
					String activityTitle = getString(R.string.Audio39561_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39561");
					break;
				}
				case 16: { // Pause
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop only act when this playlist is in the service and the row
						// is its current track, so other rows cannot halt unrelated playback.
						if (playingPlaylist && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(sendIntent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(sendIntent);
						}
					}
					break;
				}
				case 18: { // Restart
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean restarted = false;
						// The current track seeks to 0 and its stored progress is reset; any other
						// row only has its stored progress reset, which needs the cache service.
						// The list redraws only when something was reset.
						if (playingPlaylist && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							restarted = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							restarted = true;
						}
						if (restarted) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy through the bound service or, when not bound, through a
				// DELETE Intent.
				case 19: { // Delete track
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(item.uri);
							} else {
								Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		// Every handled group consumes the event.
		return true;
	}

	/**
	 * The request code equals the sound type. A grant on the first result runs saveAsSound with
	 * the matching RingtoneManager type, and the pending fields are cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	private void requestStorageAndSet(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		// With storage access already granted, the sound is saved at once; otherwise permission is
		// requested, after a rationale dialog if the system asks for one.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								switch (id) {
									case Dialog.BUTTON_POSITIVE: {
										// pendingSoundType is read when the button is tapped,
										// after this method has returned, which is why it is
										// stored in a field.
										ActivityCompat.requestPermissions(Audio39561.this, 
												new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
												pendingSoundType);
										break;
									}
									case Dialog.BUTTON_NEGATIVE: {
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
									}
									default: {
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// soundType serves as the request code so the result maps back to the sound type.
				ActivityCompat.requestPermissions(this, 
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						soundType);
			}
		} else {
			// A type outside 1 to 3 saves nothing but still clears the pending fields.
			switch (soundType) {
				case 1: {
					saveAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					saveAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					saveAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons use okListener, which tells them apart by the button id; cancelListener
		// covers back and outside taps.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsAndSet(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						switch (id) {
							case Dialog.BUTTON_POSITIVE: {
								// Opens the system screen for this package's write-settings
								// access; onActivityResult with code 50 resumes the flow.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
								startActivityForResult(intent, 50);
								break;
							}
							case Dialog.BUTTON_NEGATIVE: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Below API 23 the permission is granted at install, so the check returns true.
	 */
	private boolean canWriteSettings()
	{
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
				android.provider.Settings.System.canWrite(this) : true;
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Cleared right away, before the posted work runs, so a late cancel of the progress dialog
		// finds no task to cancel.
		pendingInfoTask = null;
		pendingAudioItem = null;
		// The listener may run off the main thread, so the dialog work is posted to the
		// main-thread handler.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					// Compares by reference with StreamMetadata.empty(); either case shows the
					// plain item title and no stream section.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is appended after two line separators, so title A
						// with song B reads A, a blank line, then B.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder shoutcastText = new StringBuilder();
						// A non-zero status reads as online. The following lines add
						// listener counts and bitrate, one per line.
						shoutcastText.append(getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcastText.append(lineSeparator);
						shoutcastText.append(getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners));
						shoutcastText.append(lineSeparator);
						shoutcastText.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						shoutcastText.append(lineSeparator);
						shoutcastText.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						shoutcastText.append(lineSeparator);
						shoutcastText.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = shoutcastText.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Records an analytics event that depends on whether the uri differs from
					// lastInvalidUrl.
					if (isNewInvalidUrl(item.uri)) {
						Analytics.trackEvent(
								"Audio", 
								"Show Track Info", 
								"Valid 7.html");
					} else {
						Analytics.trackEvent(
								"Audio", 
								"Show Track Info", 
								"Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * False for a null url or one equal to lastInvalidUrl. Example: lastInvalidUrl null and url
	 * "x" give true.
	 */
	private boolean isNewInvalidUrl(String url)
	{
		return url != null && !url.equals(lastInvalidUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Dialog 2's view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Closing the dialog either way clears the flag, so a recreated
							// activity does not reopen it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case 3: { // Track info progress dialog
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a task is pending; removeDialog then drops
						// the dialog so it is built fresh next time.
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Managed dialogs are prepared on every show. Dialog 2 is filled from the trackInfo fields;
	 * dialog 3 starts the fetch for pendingAudioItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: // Display track metadata from shoutcast server stats file
				// Each section's heading, divider and text show only when that field is non-empty
				// and are hidden otherwise. Artist, album and year are set to empty by
				// showTrackInfo, so those sections stay hidden unless restored values have text.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								title.setText(trackInfoTitle);
							} else {
								title.setText(getString(R.string.track_has_no_title));
							}
						}
						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.VISIBLE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.GONE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.VISIBLE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.GONE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.VISIBLE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.GONE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.VISIBLE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.GONE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.VISIBLE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								// Scrolling is posted so it runs after layout, when the restored
								// offset can actually be reached.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.GONE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3: // Start fetching the track information and metadata
				// Without an item there is nothing to fetch: a toast is posted and the progress
				// dialog stays until it is cancelled.
				if (pendingAudioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								Toast toast = Toast.makeText(Audio39561.this,
										R.string.error_could_not_get_track_info, Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				boolean isStream = pendingAudioItem.type.isLiveStream();
				if (isStream) { // Stream from internet
					// Live streams fetch stream metadata unless the uri equals lastInvalidUrl; in
					// that case empty metadata is shown at once.
					if (isNewInvalidUrl(pendingAudioItem.uri)) {
						final AudioItem item = pendingAudioItem;
						pendingAudioItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						});
						pendingInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(pendingAudioItem, StreamMetadata.empty());
					}
				} else {
					// Local file
					final AudioItem item = pendingAudioItem;
					pendingAudioItem = item;
					TrackInfoTask.Listener itemListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamMetadata metadata)
						{
							showTrackInfo(item, metadata);
						}
					};
					// Local items read their details either from an asset file descriptor or from
					// a file path, each through its own task using the same listener.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(itemListener);
						pendingInfoTask = task;
						try {
							String name = item.uri;
							String foldername = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set: folder "audio" and uri
							// "a.mp3" open "audio/a.mp3".
							if (foldername != null && !"".equals(foldername)) {
								name = foldername + "/" + name;
							}
							AssetFileDescriptor fd = getAssets().openFd(name);
							task.execute(fd);
						} catch (IOException e) {
							// A missing asset clears the pending fetch, posts an error toast and
							// removes the progress dialog.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										String message = getString(R.string.label_asset_error, item.uri);
										Toast toast = Toast.makeText(Audio39561.this,
												message, Toast.LENGTH_LONG);
										toast.show();
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Non-asset items pass the uri straight to the file metadata task.
						FileMetadataTask task = new FileMetadataTask(itemListener);
						pendingInfoTask = task;
						task.execute(item.uri);
					}
				}
				break;
			default:
				break;
		}
	}

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// After returning from the settings screen, the flow continues to the storage
					// step only if access was granted and a request is still pending; otherwise
					// the request is dropped.
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						requestStorageAndSet(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules a device
		// out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, not a live stream,
	 * and for ringtones a phone radio. Each failure shows a toast. When all pass, the item, folder
	 * and type go to SetRingtoneService.
	 */
	private void saveAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					// Live streams cannot become sounds, and a ringtone cannot be set on a device
					// without a phone radio.
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
						return;
					} else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+soundType);
		}
	}

	/**
	 * Formats title, then album, artist and year in parentheses, each when non-empty, then the uri
	 * for remote items, and wraps the result in the listening_to string.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		String label = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title T, album A, year Y and no artist give "T (A, Y)"; with none of
				// the three it is just "T".
				if (hasAlbum || hasArtist || hasYear) {
					label = title + " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				} else {
					label = title;
				}
				if (audioItem.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += audioItem.uri;
				}
			} else {
				// Without a title, the uri alone is used, or an empty label when it is empty too.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					label = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Play resumes at the playlist's current index, or at 0 when there is no
						// playlist.
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						sendIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
						sendIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
						startService(sendIntent);
						String actionName = getEventName();
						String activityTitle = getString(R.string.Audio39561_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio39561");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(sendIntent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(sendIntent);
					}
					break;
				}
				case R.id.prev: {
					// Previous and next go to the service when it plays this playlist; otherwise
					// they only move the local playlist's cursor and redraw the rows.
					if (isPlayingPlaylist()) {
						Intent sendIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(sendIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						Intent sendIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(sendIntent);
					} else if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				}
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
				case R.id.indicator_shuffle: {
					ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					RepeatMode	repeatMode = getRepeatMode();
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Before the menu exists, the request is only remembered; onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any remembered request, so a later menu creation does not start spinning.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call. When this playlist is not the one playing, the
	 * player is reset to idle; otherwise it shows the service's duration, position and title and
	 * wires user seeking.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Idle state: bar disabled at 0, play button shown, both times 0:00, no-track title,
			// no blink, rows redrawn.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// With no track loaded, the bar is enabled but stays at 0.
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view is not cached yet, no status is known,
				// or it still shows no-track, so an error text set by a broadcast is kept.
				if (trackTitleView == null || statusText == null || 
					(statusText != null && statusText.equals(getString(R.string.no_track)))) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}

				// -1 from getPosition or getDuration means unknown and shows 0:00.
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					setTotalTime(TimeFormatter.format(totalTime));
				} else {
					setTotalTime("0:00");
				}

				// Starts the one-second update loop only while playing; progressUpdater stops
				// posting itself once playback stops.
				if (audioService.isPlaying()) {
					// Repeat every second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is set again on each refresh. User drags seek the service only when it
			// plays this playlist, though the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void	onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void	onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}
			});
			
			// Final button state after the seek bar is set up.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager loads Audio39561_playlist.json and decides by maxAgeMillis whether the saved
	 * copy is recent enough, 0 meaning the playlist reloads regardless of age.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.action.LOAD", null, this, Audio39561_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39561_playlist.json");
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39561.PlaylistManager.action.SAVE", null, this, Audio39561_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39561_playlist.json");
		// The playlist is published to the manager before the SAVE Intent is sent, because the
		// Intent carries only the file name.
		Audio39561_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only for this playlist, so exactly one of the play and pause buttons is
		// visible.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE keeps the current drawable and only paints it with the accent; the other
				// cases reset the drawable and use the tint.
				case SHUFFLE: {
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// ALL_TRACKS uses the plain repeat drawable and ends with the accent SRC_IN
				// filter, which replaces the colorPrimary filter set just before it.
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reuses one Toast and updates its text for each message; null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Caches the view after the first lookup; onStop does not clear this cache.
	 */
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and the title checks
	 * elsewhere still see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopTitleBlink()
	{
		// Runs only once the time view is cached. The blink stops and the view is left
		// visible.
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
