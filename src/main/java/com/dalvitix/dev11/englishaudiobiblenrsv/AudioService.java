/*
 * Plays the current playlist with one MediaPlayer and drives it from start commands. PLAY picks a
 * track or waits for another playlist to be loaded; PAUSE, STOP, NEXT, PREVIOUS and SEEK act on
 * the loaded track; MediaPlayer callbacks move playback on or fail it. Every state change goes
 * through setState, which copies the state into the playlist, broadcasts STATE_CHANGED and
 * refreshes the notification. Playlist managers reach the running service through the static
 * instance field, and their results are posted to the main thread and adopted there. A non-asset
 * track plays from the owning screen's cache when its downloaded file exists, and otherwise
 * streams from its uri.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: assets of the playlist folder, downloaded
 * files of the audio cache, or URLs. Screens bind to it (START) and send PLAY (TRACK_INDEX),
 * PAUSE, STOP, NEXT, PREVIOUS and SEEK (SEEK_POSITION); it reports through local broadcasts
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR, and shows a
 * notification that reopens the playing screen.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Playing, Paused, Preparing, Stopped
	}

	private static final String PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_SEEK = PREFIX + "audio.action.SEEK";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final int NOTIFICATION_ID = 59259;
	private static final String NOTIFICATION_CHANNEL = "audio_player";
	/**
	 * Wait between the result of one stream-info fetch and the start of the next fetch.
	 */
	private static final long STREAM_INFO_INTERVAL_MS = 30000;

	// the running instance, for the playlist managers' static calls
	private static AudioService instance;
	/**
	 * Posts to the main looper, so adopting a playlist and polling stream info run on the thread
	 * that runs the service's lifecycle callbacks.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Position (ms) the next PLAY starts at; taken by that PLAY.
	 */
	int startPosition;
	private boolean autoResume = true;
	/**
	 * The PLAYER_TYPE of the screen using the service (0; 3 for the radio), echoed with
	 * STATE_CHANGED.
	 */
	int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private String nowPlayingText = "";
	private boolean streaming;
	/**
	 * With pendingTrackIndex, the playlist id and track of a PLAY that waits for its manager to
	 * load that playlist; adoptPlaylist consumes both.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The running title fetch of a live stream, kept so that cancelStreamInfo can cancel it.
	 */
	private MetadataFetchTask streamInfoTask;

	static void onPlaylistLoaded(Playlist playlist)
	{
		adoptLater(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		adoptLater(playlist);
	}

	/**
	 * Posting instead of calling directly lets managers report from any thread; if the service is
	 * destroyed before the post runs, instance is null and the playlist is dropped.
	 */
	private static void adoptLater(final Playlist loaded)
	{
		if (loaded == null)
			return;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
					instance.adoptPlaylist(loaded);
			}
		});
	}

	/**
	 * Takes a playlist a manager has loaded when a PLAY waits for it, or when it is a non-empty
	 * version of the playlist being played (the playing track keeps its place).
	 */
	private void adoptPlaylist(Playlist loaded)
	{
		// The pending request is read and cleared before play, so a second load of the same id
		// does not restart the track.
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId))
		{
			final int index = pendingTrackIndex;
			pendingPlaylistId = null;
			pendingTrackIndex = -1;
			playlist = loaded;
			play(index);
		}
		else if ((playlist != null) && (playlist != loaded) && playlist.isSamePlaylist(loaded) &&
			(loaded.size() > 0))
		{
			// The current item is looked up in the new version to keep the selection on the same
			// track; when the lookup gives an index that isValidIndex rejects, the loaded playlist
			// keeps its own current index.
			final int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
			if (loaded.isValidIndex(index))
				loaded.setCurrentIndex(index);
			// The new object gets the state that setState wrote into the old one, so screens that
			// read the playlist see the same player state.
			loaded.playerState = state;
			playlist = loaded;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Releasing first also cancels stream-info polling, so no title result arrives after the
		// state becomes Stopped; setState then removes the notification.
		releasePlayer();
		if (state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
		// Clears the static reference only if no newer instance has already replaced it.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service; a binding screen's PLAYER_TYPE is
		// taken here as well.
		readPlayerType(intent);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Null intents and intents without an action do nothing; START_NOT_STICKY keeps the system
		// from restarting the service with a null intent after killing it.
		final String action = intent != null ? intent.getAction() : null;
		if (action == null)
			return START_NOT_STICKY;
		readPlayerType(intent);
		if (ACTION_PLAY.equals(action))
		{
			// Without TRACK_INDEX, PLAY uses the loaded playlist's current index, or 0 when no
			// playlist is set.
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
				playlist != null ? playlist.getCurrentIndex() : 0);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: while "A/p1" is loaded, a PLAY naming "A/p2" waits for that playlist; a
			// PLAY naming "A/p1", or naming no playlist, plays in the loaded one.
			if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
			{
				// Another playlist's track (e.g. after a download): have its manager load it
				waitForPlaylist(playlistId, index,
					(PendingIntent)intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			}
			else
				play(index);
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
			move(true);
		else if (ACTION_PREVIOUS.equals(action))
			move(false);
		else if (ACTION_SEEK.equals(action))
			seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
		return START_NOT_STICKY;
	}

	private void readPlayerType(Intent intent)
	{
		if ((intent != null) && intent.hasExtra(EXTRA_PLAYER_TYPE))
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
	}

	private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent)
	{
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		// Without a load intent the request stays pending until a manager reports that playlist
		// through onPlaylistLoaded or onPlaylistExpanded.
		if (loadIntent == null)
			return;
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled intent means no load will come, so the pending id is dropped and screens
			// get an error.
			pendingPlaylistId = null;
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	//******************************************************************************************************************

	void setPlaylist(Playlist playlist)
	{
		// The playlist's repeat mode is copied, so getRepeatMode still returns the last mode after
		// the playlist is set to null.
		this.playlist = playlist;
		if (playlist != null)
			repeatMode = playlist.repeatMode;
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * With auto-resume (the default) a PLAY of the paused current track resumes it; turned off,
	 * the next PLAY starts the track anew. Taken by that PLAY.
	 */
	void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	PlaybackState getState()
	{
		return state;
	}

	boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is loaded (preparing, playing or paused).
	 */
	boolean hasTrack()
	{
		return (state != PlaybackState.Stopped) && (currentItem != null);
	}

	/**
	 * The track comes over the network (not from an asset or a downloaded file).
	 */
	boolean isStreaming()
	{
		return hasTrack() && streaming;
	}

	private boolean isSeekable()
	{
		return (player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) &&
			!currentItem.type.isLiveStream();
	}

	/**
	 * Position in ms, -1 when unknown (no track, preparing, live stream).
	 */
	int getPosition()
	{
		return isSeekable() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in ms, -1 when unknown (no track, preparing, live stream).
	 */
	int getDuration()
	{
		return isSeekable() ? player.getDuration() : -1;
	}

	void seekTo(int position)
	{
		if (!isSeekable())
			return;
		// The broadcast reports the requested position, not the position the player ends up at.
		player.seekTo(position);
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	String getNowPlayingText()
	{
		return nowPlayingText;
	}

	Playlist.RepeatMode getRepeatMode()
	{
		// A set playlist's own mode wins; the field is used only while no playlist is set.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	String getPlayAction()
	{
		return ACTION_PLAY;
	}

	String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	String getStopAction()
	{
		return ACTION_STOP;
	}

	String getNextAction()
	{
		return ACTION_NEXT;
	}

	String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	//******************************************************************************************************************

	private void play(int index)
	{
		// These one-shot settings are read and reset first, so they apply to this call only, even
		// when it returns early with an error.
		final boolean resume = autoResume;
		final int position = startPosition;
		autoResume = true;
		startPosition = 0;
		if ((playlist == null) || !playlist.isValidIndex(index))
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		final AudioItem item = playlist.getItem(index);
		// Example: paused on track 3, PLAY 3 with auto-resume continues from the paused position;
		// PLAY 4, or PLAY 3 after setAutoResume(false), rebuilds the player and starts over.
		if (resume && (state == PlaybackState.Paused) && playlist.isCurrentIndex(index) &&
			AudioItem.areSame(item, currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		// The old player is released before the new one is built; late callbacks from it are also
		// dropped by the mediaPlayer != player checks.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = item.title != null ? item.title : "";
		// Restored after being reset above, so onPrepared can seek there once the new player is
		// ready.
		startPosition = position;
		// Preparing, TRACK_CHANGED and the title are broadcast before loading starts, so screens
		// show the new track while it loads.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			// AudioAttributes exist from API 21; older versions use the player's default stream.
			if (Build.VERSION.SDK_INT >= 21)
			{
				player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			}
			streaming = false;
			if (item.isAsset())
			{
				final String folder = playlist.folder;
				// Example: folder "f" and uri "x.mp3" open asset "f/x.mp3"; a null or empty folder
				// opens "x.mp3".
				final AssetFileDescriptor descriptor = getAssets().openFd(
					(folder == null) || (folder.length() == 0) ? item.uri : folder + "/" + item.uri);
				try
				{
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				}
				finally
				{
					// The finally closes the descriptor even when setDataSource throws.
					descriptor.close();
				}
			}
			else
			{
				final String cachedPath = getCachedPath(item);
				if (cachedPath != null)
					player.setDataSource(cachedPath);
				else
				{
					// Only the network route sets streaming, which is what isStreaming reports.
					streaming = true;
					player.setDataSource(this, Uri.parse(item.uri));
				}
			}
			// prepareAsync returns at once; onPrepared or onError continues from there.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure while setting up stops playback and broadcasts an error naming the
			// track.
			failed();
		}
	}

	/**
	 * Path of the track's downloaded file in the owning screen's audio cache, or null.
	 */
	private String getCachedPath(AudioItem item)
	{
		// The cache path is used only when the cache lists the uri and the file still exists on
		// disk; otherwise the track streams.
		final AudioCacheMap cache = findCache(playlist);
		if ((cache == null) || !cache.hasCachedFile(item.uri))
			return null;
		final String path = cache.getFilePath(item.uri);
		return new File(path).exists() ? path : null;
	}

	/**
	 * The track's record in the audio cache of the screen that owns the playlist (an empty record
	 * when that cache is not loaded).
	 */
	static CacheItem findCacheItem(Playlist playlist, String uri)
	{
		final AudioCacheMap cache = findCache(playlist);
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	/**
	 * A screen's cache file is "<Screen>_cache.dat"; the screen is named by the first part of the
	 * playlist id ("Audio39469/playlist_...").
	 */
	private static AudioCacheMap findCache(Playlist playlist)
	{
		final String screen = getScreenName(playlist);
		return screen != null ? AudioCacheService.findCache(screen + "_cache.dat") : null;
	}

	private static String getScreenName(Playlist playlist)
	{
		// Example: "A1/p" gives "A1"; an id without a slash, or one that starts with a slash,
		// gives null.
		if ((playlist == null) || (playlist.id == null) || (playlist.id.indexOf('/') <= 0))
			return null;
		return playlist.id.substring(0, playlist.id.indexOf('/'));
	}

	private void pause()
	{
		// A pause while preparing or paused is ignored.
		if ((state != PlaybackState.Playing) || (player == null))
			return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop()
	{
		releasePlayer();
		if (state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
		// stopSelf ends the started service; a screen still bound keeps it alive until it unbinds.
		stopSelf();
	}

	/**
	 * NEXT / PREVIOUS: moves the playlist; a loaded track makes the new one play, a stopped
	 * player only moves the selection.
	 */
	private void move(boolean forward)
	{
		if ((playlist == null) || (playlist.size() == 0))
			return;
		// With a track loaded, play runs even when the playlist did not move, which restarts the
		// current track; autoResume false makes it start over instead of resuming.
		final boolean moved = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
		if (state != PlaybackState.Stopped)
		{
			autoResume = false;
			play(playlist.getCurrentIndex());
		}
		else if (moved)
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
	}

	private void releasePlayer()
	{
		cancelStreamInfo();
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void failed()
	{
		// The title is taken before releasing; currentItem stays set after a failure.
		final String title = currentItem != null ? currentItem.title : "";
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.audio_error_unable_to_play, title));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Callbacks from a player that has been released or replaced are ignored.
		if (mediaPlayer != player)
			return;
		// Live streams skip the seek; startPosition is cleared in both cases so it cannot apply to
		// a later track.
		if ((startPosition > 0) && !currentItem.type.isLiveStream())
			player.seekTo(startPosition);
		startPosition = 0;
		player.start();
		setState(PlaybackState.Playing);
		if (currentItem.type.isLiveStream())
			fetchStreamInfo();
	}

	/**
	 * Moves on by the repeat and shuffle modes; stops after the last track unless repeating.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if (mediaPlayer != player)
			return;
		// When next reports no further track, stop ends playback and the service.
		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED))
		{
			autoResume = false;
			play(playlist.getCurrentIndex());
		}
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		if (mediaPlayer == player)
			failed();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	//******************************************************************************************************************

	/**
	 * A live stream's song title comes from its server's status page, read again every 30 s.
	 */
	private void fetchStreamInfo()
	{
		cancelStreamInfo();
		// The item is captured so that a late result for an earlier track is dropped by the item
		// != currentItem check.
		final AudioItem item = currentItem;
		streamInfoTask = new MetadataFetchTask(new TrackInfoTask.Listener()
		{
			@Override
			public void onTrackInfo(StreamMetadata metadata)
			{
				if ((item != currentItem) || (state == PlaybackState.Stopped))
					return;
				// Only a non-empty, changed title updates the text and the notification; null
				// metadata still schedules the next fetch.
				if ((metadata != null) && (metadata.getSongTitle().length() > 0) &&
					!metadata.getSongTitle().equals(nowPlayingText))
				{
					nowPlayingText = metadata.getSongTitle();
					broadcastNowPlayingText();
					updateNotification();
				}
				// Polling continues only through this post after each result; cancelStreamInfo
				// removes both the pending post and the running task.
				mainHandler.postDelayed(streamInfoRunnable, STREAM_INFO_INTERVAL_MS);
			}
		});
		streamInfoTask.execute(item.uri);
	}

	private final Runnable streamInfoRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ((currentItem != null) && currentItem.type.isLiveStream() && (state != PlaybackState.Stopped))
				fetchStreamInfo();
		}
	};

	private void cancelStreamInfo()
	{
		mainHandler.removeCallbacks(streamInfoRunnable);
		if (streamInfoTask != null)
		{
			streamInfoTask.cancel(true);
			streamInfoTask = null;
		}
	}

	//******************************************************************************************************************

	private void setState(PlaybackState newState)
	{
		// The playlist carries the state too, so screens that hold the playlist read it without
		// binding.
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED)
			.putExtra(EXTRA_STATE, newState.name())
			.putExtra(EXTRA_PLAYER_TYPE, playerType));
		updateNotification();
	}

	private void broadcastNowPlayingText()
	{
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
			.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void broadcastError(String message)
	{
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Foreground with a notification while a track is loaded; the notification opens the screen
	 * that owns the playlist.
	 */
	private void updateNotification()
	{
		final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Stopped leaves the foreground and removes the notification; every other state shows one.
		if (state == PlaybackState.Stopped)
		{
			stopForeground(true);
			manager.cancel(NOTIFICATION_ID);
			return;
		}
		final Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Notification channels exist from API 26, where the builder needs the channel's id.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		}
		else
			builder = new Notification.Builder(this);
		final String title = (playlist != null) && (playlist.title != null) && (playlist.title.length() > 0)
			? playlist.title : getString(R.string.app_name);
		builder.setSmallIcon(state == PlaybackState.Paused
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
			.setContentTitle(title)
			.setContentText(nowPlayingText)
			.setOngoing(state != PlaybackState.Paused)
			.setOnlyAlertOnce(true);
		final Intent screen = getScreenIntent();
		if (screen != null)
		{
			// FLAG_IMMUTABLE exists from API 23.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		final Notification notification = builder.build();
		// Paused leaves the foreground but keeps the notification, which is then not ongoing and
		// can be dismissed; Playing and Preparing keep the service in the foreground.
		if (state == PlaybackState.Paused)
		{
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, notification);
		}
		else
			startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * The owning screen: the playlist's owner class, else the screen named by the first part of
	 * its id ("Audio39469/playlist_...").
	 */
	private Intent getScreenIntent()
	{
		if (playlist == null)
			return null;
		String className = playlist.ownerClassName;
		// Example: with no owner class, playlist "A1/p" opens the package's class "A1".
		if ((className == null) && (getScreenName(playlist) != null))
			className = getPackageName() + "." + getScreenName(playlist);
		if (className == null)
			return null;
		// NEW_TASK is needed to start an activity from the service's context; SINGLE_TOP reuses
		// the screen when it is already on top.
		return new Intent().setClassName(this, className)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
			.putExtra("fromNotification", true)
			.putExtra("AutoPlayTrack", -1);
	}
}
