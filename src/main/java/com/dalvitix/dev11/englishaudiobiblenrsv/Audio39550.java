/*
 * Runs a playlist screen that shows tracks from resource arrays and controls playback through a
 * bound AudioService, with a bound AudioCacheService for downloads. The playlist is either built
 * directly in onCreate or loaded, expanded and saved by Audio39550_PlaylistManager, which hands it
 * back through a static getter and a local broadcast. Local broadcasts from the audio service and
 * the playlist manager drive the inner receivers, which update currentPlaylist, the list adapter
 * and the control bar. onStart binds both services and registers the receivers, and onStop saves
 * an expandable list, unbinds the services and unregisters the receivers. Context menu actions
 * cover track info dialogs, sound settings behind permission checks, sharing and cache requests.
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
import android.content.res.AssetManager;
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

public class Audio39550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Used as the analytics category for the events this screen sends and returned as the activity
     * type; eventName lowercases it and appends "_event", giving "audio_event".
     */
    private final static String m_activityName = "Audio";

	// Prefix for event names to make them unique within the application
    private static String eventName() {
        return m_activityName.toLowerCase() + "_event";
	}

    private static boolean defaultFlag = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isAdEnabled() {
        // Ad display is decided by the static helper, which is shared by every instance of this
        // screen and queried here with the literal key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return m_activityName;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39550_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The audio_main layout must provide the views looked up later; onCreate uses
        // R.id.recycler without a null check, so a layout lacking it fails at setHasFixedSize.
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and clears the
     * field, so repeated onStart calls never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels a running task with interruption allowed and clears this field; the task
     * reads this activity's fields from its background thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set only when applyThemeColors(int, int) gets a primaryThemeColor other than -1, and then
     * painted onto the music_controls view.
     */
    private int backgroundColor;
    /**
     * Root of the track info dialog's content, inflated in onCreateDialog; onPrepareDialog fills
     * its child views and onSaveInstanceState reads the scroll offset from it, and both skip that
     * work while it is null.
     */
    private View trackInfoView;
    /**
     * Passed to AudioLabels.getLabel to build share text when no other description could be made;
     * it starts at -1.
     */
    int currentIndex = -1;

    // State for pending request upon getting the WRITE_SETTINGS permission
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means nothing is pending. requestStorageAndSet and requestWriteSettings
     * set them together, and they are cleared together when the request completes, is refused or
     * its dialog is cancelled; onActivityResult resumes a request only when both differ from -1.
     */
    private int pendingPosition = -1;

    // These variables hold track information that is needed while the track info dialog box is being
    // shown.  They are initialized when showTrackInfo is called, and onPrepareDialog references them
    // to set text.  They are saved and restored with the instance state.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the wait dialog is fetching. It is saved as a parcelable so a recreated
     * activity treats the fetch as pending and fetches again, and it is cleared when showTrackInfo
     * runs, when an asset cannot be opened, or when the wait dialog is cancelled while a task
     * exists.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track details; cancelled with interruption when the wait dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;

    // Source that was last found to be bad, so it is not fetched again
    volatile String lastBadHtml;

    // Maintains the selected player type
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist extraction and manipulation
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once a service connection or adapter refresh finds a playlist,
     * and it is cleared after that attempt; onCreate starts it at false.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when this instance is retained across a configuration change and reset to false in
     * onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the
     * options menu exists or when the refresh action was removed, and startRefreshing then only
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the toast instead
     * of creating another one.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text, while inactiveColor tints shuffle and repeat when they
     * are off; applyThemeColors overwrites both from the toolbar theme or a given color.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;

    // These booleans track whether we are bound to, or have requested a binding to, the service
    // playing the sound.
    private boolean audioServiceBound = false;
    /**
     * bindRequested stops onStart from issuing a second bind while one is still in progress;
     * onServiceConnected sets audioServiceBound, and onStop clears both after unbinding.
     */
    private boolean bindRequested = false;

    // The text last shown as the track title
    private String statusText;

    // These booleans control whether a specific context menu item is displayed or not
    private boolean ringtoneEnabled = false;
    /**
     * With these initial values and ringtoneEnabled above, the track context menu offers track
     * info and sharing; the ringtone entry would also require isPhone, and onContextItemSelected
     * checks each flag again before acting.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Controls whether the share action is shown in the options menu
    private boolean showShareAction = true;

    /**
     * The bound audio service
     */
    private AudioService audioService;

    /**
     * This class is used to receive information about the state of the service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Maps service broadcasts onto the control bar: state changes set buttons, seek bar, time
         * and blinking, position changes move the seek bar, text changes set the title, and errors
         * replace the title with the message.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds the same playlist this screen
            // shows, so playback started from another list does not move this control bar.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
            {
                String		stateText;
                AudioService.PlaybackState state;

                stateText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0); // Unused for now

                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for any other string.
                state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    case Stopped:
                        // seekBar may be null after onStop cleared it, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlink();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which keeps that text visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // A paused track makes the current time blink; startBlink in the other
                        // states stops the blinking and leaves the time visible.
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls reloads the duration, position and title from the service
                        // and, while it plays, schedules progressUpdater.
                        updateControls();
                        updatePlayButtons(true);
                        startBlink();
                        break;
                    default:
                        // Nothing to do here
                        break;
                }

                // After any state change the rows are redrawn so they reflect the new state;
                // recyclerView is expected to be set, as onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are only shown while the seek bar view is known; the value is
                // used both as seek bar progress and, through TimeFormatter, as the current time
                // text.
                if (seekBar != null)
                {
                    int seekPosition;

                    seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText;

                nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped is shown as blank unless the title currently reads
                // no_track, matching what the Stopped state does.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
            {
                String errorText;

                errorText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title in place.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * This class is used to receive the results of setting a ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing is done with the result of setting a ringtone
        }
    }

    /**
     * This class is used to receive information about the state of the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist manager results: a loaded or expanded playlist replaces
         * currentPlaylist, a failed load starts an expansion, and an expansion error stops the
         * refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean attach;

                // Computed before currentPlaylist is replaced, because it compares against the old
                // list: the service receives the new list only if it holds no list or the previous
                // version of this one. Example: if the service is playing another screen's
                // playlist, attach is false and that playback is left alone.
                attach = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Repeat and shuffle are read from preferences before the swap and written into
                // the loaded list, so the user's saved choices override whatever the saved file
                // held.
                Playlist.RepeatMode repeat = repeatMode();
                Playlist.ShuffleMode shuffle = shuffleMode();

                // The manager passes its result through its static current playlist rather than
                // the intent; null leaves the screen as it was.
                Playlist loadedPlaylist = Audio39550_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    // syncQueuedPlaylist copies the service's current index and state into the new
                    // list and gives the list to the service when the service holds no list or
                    // this same list.
                    syncQueuedPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIndicator(shuffleMode());
                    updateRepeatIndicator(repeatMode());

                    // The loaded list is saved again so the stored copy carries the modes just
                    // applied.
                    savePlaylist();

                    if (attach)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused service gets its blinking time back after updateControls reset the
                    // bar.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist was loaded, the list is rebuilt from the resources by
                // expansion, which also asks the manager to save it afterwards.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load but without saving here, since expandPlaylist asks the
                // manager to save after expanding; the refresh progress stops even when no
                // playlist came back.
                boolean attach;

                attach = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeat = repeatMode();
                Playlist.ShuffleMode shuffle = shuffleMode();

                Playlist expandedPlaylist = Audio39550_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncQueuedPlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIndicator(shuffleMode());
                    updateRepeatIndicator(repeatMode());

                    if (attach)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshing();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorText;

                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the refresh progress, and the other errors leave the screen unchanged.
                errorText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (errorText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            // Nothing to do here
                            break;
                    }
                }
            }
        }
    }

    /**
     * This class is used to receive broadcasts sent from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            // Do nothing; we don't need to receive broadcasts
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the controls, then reconciles playlists: an
        // empty service gets currentPlaylist, a service holding the same list lends its object to
        // the screen, and a service holding another list is left alone. A pending auto-play
        // request is served last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // The null checks on audioService below decide what runs if the binder's reference
            // yields no service.
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;

            updateControls();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null)
            {
                Playlist playlist;

                if (audioService != null)
                {
                    playlist = audioService.getPlaylist();
                    // A service with no items receives this screen's list, starting at position 0
                    // with auto resume off.
                    if (playlist == null || playlist.size() == 0)
                    {
                        // Service doesn't currently have any items, need to provide it with list initially
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else
                    {
                        // If the service already holds the same playlist, use the service's copy
                        if (currentPlaylist.isSamePlaylist(playlist))
                        {
                            // The screen adopts the service's object, so current index and player
                            // state come from the list being played, and the adapter is pointed at
                            // that same object.
                            currentPlaylist = playlist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }

                    // The requested track is handled once, as in the list refresh, and the request
                    // is cleared, so a later rebind in onStart does not start it again.
                    if (autoPlayTrack >= 0)
                    {
                        // Plays only when the service is stopped, or paused on a different list,
                        // so a track paused in this list is not restarted. Example: autoPlayTrack
                        // 3 with the service paused on this playlist plays nothing, yet the
                        // request is still cleared.
                        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        // Unlike refreshAdapter, this path plays track 0 without first checking
                        // whether the service is stopped or paused.
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // The indicators are refreshed from the saved modes even when there is no playlist or
            // service.
            updateShuffleIndicator(shuffleMode());
            updateRepeatIndicator(repeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference and bindRequested keeps
            // its value, so onStart does not bind again until onStop has reset it.
            audioServiceBound = false;
        }
    };

    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Defines callbacks for cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Keeps the cache service from the binder, then calls mergeAndDelete with
        // "audio_cache.dat" and only after that setCurrentFile with this screen's own file name.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the cache service instance
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39550_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Losing the cache service also drops metadataLoader.
            metadataLoader = null;
        }
    };

    /**
     * Available while bound; the context menu cache actions fall back to service intents when it
     * is null, except cancelling a download.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Builds the control bar and list, restores saved dialog and title state, then starts the
     * playlist: a load or expansion request when the list is expandable, a direct build otherwise,
     * or no new request when the playlist manager is already working.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39550_activity_title);

        // Make the control bar visible
        ViewStub bottomPlayer = (ViewStub)findViewById(R.id.music_controls);
        if (bottomPlayer != null)
        {
            bottomPlayer.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking one from the stub.
            bottomPlayer.setInflatedId(-1);
            View v = bottomPlayer.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (v == null)
            {
                bottomPlayer.setVisibility(LinearLayout.GONE);
            }
        }

        // Initialize the player controls bar
        if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
        // Play and pause are kept in fields for updatePlayButtons; prev, next, shuffle and repeat
        // only get this activity as click listener, and onClick tells all of them apart by id.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton  != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton but = (ImageButton)this.findViewById(R.id.prev);
        if (but != null)
        {
            but.setOnClickListener(this);
        }
        but = (ImageButton)this.findViewById(R.id.next);
        if (but != null)
        {
            but.setOnClickListener(this);
        }
        but = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (but != null)
        {
            but.setOnClickListener(this);
        }
        but = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (but != null)
        {
            but.setOnClickListener(this);
        }

        // Find the recycler view from the layout and use it to control the recycler view layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row updates do not change the RecyclerView's own size, so it need not remeasure itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if the track info dialog was showing or being prepared when the state was saved
        boolean trackInfoPending;

        // If this activity is being recreated, restore the saved track info state.
        // If bundle is null, this is a new activity.
        if (savedInstanceState != null)
        {
            // The dialog flag is read first, and a saved pendingItem also counts as pending, since
            // the wait dialog will fetch again.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is put back at once, which also sets statusText again.
                setTrackTitle(statusText);
            }
            // Restores whether a refresh progress request is waiting for the menu, whether the
            // refresh action belongs in it, and whether the list is expandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // The starting intent may request a specific track to be played automatically
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity after
        // rotation does not play the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Audio39550_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If this playlist can be expanded, load a saved version of the playlist data.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39550_track_types, R.array.Audio39550_track_files);
            // playlistExpandable is true when the track arrays describe a playlist that must be
            // expanded; it selects loading or expansion here, enables saving in onStop and
            // reloading in onRestart, and is saved in the instance state so a recreated activity
            // keeps it while the manager is busy.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, which is 24 hours; 0 is passed instead while a
                // track info dialog is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Initialize playlist from list of files and titles
                Playlist.PlaylistExpander expander;

                // A non-expandable list is built at once from the files, titles, descriptions and
                // types arrays; addTracks returns the expander, hence the reassignment.
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39550/playlist_342287_214224_39550";
                expander = expander.addTracks(this, R.array.Audio39550_track_files, R.array.Audio39550_track_titles, R.array.Audio39550_track_descriptions, R.array.Audio39550_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = shuffleMode();
                expander.repeatMode = repeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39550_track_types, R.array.Audio39550_track_files);
            }

            // An expansion in progress shows the refresh progress, which waits for the menu if it
            // does not exist yet.
            if (Audio39550_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * -1 means derive primaryColor from the toolbar theme's text color, and a theme id of 0 leaves
     * primaryColor at its previous value. inactiveColor starts as primaryColor and becomes the
     * theme's secondary text color when the theme is found. Play, pause, prev, next, title and
     * times get primaryColor, while shuffle and repeat start with inactiveColor until the
     * indicator updates recolor them by mode.
     */
    private void applyThemeColors(int primaryActionColor)
    {
        if (primaryActionColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = primaryActionColor;
        }

        inactiveColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId), primaryColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
    }

    // Applies the theme colors to the control bar; -1 leaves the background unchanged
    @Override
    protected final void applyThemeColors(int primaryThemeColor, int primaryActionColor)
    {
        if (primaryThemeColor != -1)
        {
            backgroundColor = primaryThemeColor;
            LinearLayout tv = (LinearLayout)findViewById(R.id.music_controls);
            if (tv != null)
            {
                tv.setBackgroundColor(backgroundColor);
            }
        }
        // The action color is applied whatever primaryThemeColor was, with -1 again meaning the
        // toolbar theme decides.
        applyThemeColors(primaryActionColor);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers; the guards keep
     * repeated onStart calls from adding anything twice. The receivers are unregistered in onStop,
     * so broadcasts sent while the screen is stopped are not seen.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindRequested)
        {
            bindRequested = true;

            // The START action with player type 0 is the bind intent, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is guarded by cacheBound alone, which becomes true only in
        // onServiceConnected.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // When audioService is still null, this shows the no_track state until the service
        // connects.
        updateControls();
    }

    /**
     * On return from the stopped state, an expandable list is brought up to date from the
     * manager's status: EXPANDED triggers a new expansion and SAVED reloads the file with the
     * 24-hour limit, while other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status;

            status = Audio39550_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
	 * Called when another activity is taking focus
	 */
    @Override
	protected void onPause()
    {
		super.onPause();

		// Scroll position, player state and current track go to the activity's own preferences
		// each time the screen loses focus; refreshAdapter later scrolls back to the stored row.
		savePlaylistState();

        retainedForConfig = false;
	}

    /**
     * Reloads the content ad into contentAdLayout after the superclass reload.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
    }

    /**
	 * Called when the activity is no longer visible
	 */
    @Override
    protected void onStop()
    {
        // Saves the playlist, cancels the cache sync, unbinds both services, unregisters every
        // receiver and clears cached views and refresh progress, undoing what onStart set up.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Audio39550_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, because that work ends with its
            // own save.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound)
        {
            // bindRequested is reset with the bound flag so the next onStart binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next use looks the views up again; updateControls then also rewrites the
        // title from the service, since it treats a null titleView as no title shown.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

	/**
	 * The final call you receive before your Activity is destroyed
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
        // audioService is cleared only here, not when onStop unbinds, so elsewhere a non-null
        // value does not prove the binding is live; audioServiceBound tracks that.
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
	 * Called when the activity is being recreated for a configuration change
	 */
    @Override
	public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being replaced for a configuration change; onPause resets
        // the mark.
        retainedForConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
	 * Called to retrieve per-instance state from an activity before being killed
	 * so that the state can be restored in {@link #onCreate} or
	 * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this
	 * method will be passed to both).
	 */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // If track info is being retrieved, it will get retrieved again.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // A flag indicates whether the track info dialog should be shown when the activity is restored.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown and its view exists;
        // otherwise no TrackInfoScrollY entry is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The actual text is saved and restored whether or not the dialog is being shown
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh flags and expandability are saved so onCreate can restore the progress and menu
        // state while the manager is still busy.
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

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Tells the playlist manager service to expand the playlist.
     */
    private void expandPlaylist()
    {
		// Builds a playlist template with path, modes and owner without adding tracks from the
		// arrays, publishes it through the manager's static setter before starting the manager,
		// and passes the array resource ids so the manager reads the tracks itself. The result
		// comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39550_PlaylistManager.class);

        // Initialize playlist settings
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39550/playlist_342287_214224_39550";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();
        Audio39550_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39550_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39550_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39550_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39550_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", Audio39550_PLAYLIST_FILENAME);
        // The manager saves the expanded list to the playlist file itself, which is why the
        // EXPANDED handler does not save.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

        // Progress shows until the receiver calls stopRefreshing on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        startRefreshing();
	}

    /**
     * Notify the adapter that the current playlist has changed, creating the adapter if needed.
     */
    private void refreshAdapter()
    {
        RecyclerView.Adapter recyclerViewAdapter;

        // Without a list view nothing is refreshed, including the auto-play check below.
        if (recyclerView == null) return;

        recyclerViewAdapter = recyclerView.getAdapter();
        if (recyclerViewAdapter == null)
        {
            // The adapter is created once with this activity as context and as both click
            // listeners; later calls only swap its playlist.
            recyclerViewAdapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39550);
            recyclerView.setAdapter(recyclerViewAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerViewAdapter;
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the first fully visible row stored by savePlaylistState, or row 0 if
            // none was stored.
            int index = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (currentPlaylist != null)
        {
            // Starts a requested automatic playback
            if (audioService != null)
            {
                // Auto-play only happens here if the service is already connected; otherwise
                // onServiceConnected serves the request, and either path clears it after one
                // attempt.
                if (autoPlayTrack >= 0)
                {
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // Example: with the service paused on a different playlist, requested track 2
                    // plays; paused on this playlist, nothing plays but the request is still
                    // dropped.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Called when the user clicks on a row in the playlist
     */
    @Override
    public final void onTrackClick(int index)
    {
        // Negative indexes name no row and are ignored before any playback or analytics.
        if (index < 0) return;

        playTrack(index);

        Analytics.trackEvent(m_activityName, "Play", "Audio39550");
    }

    /**
     * Called to start playing the track.  If the audio service has not been bound, this method binds it.
     * @param index index of the track to play in the list that is visible (the current playlist)
     */
    private void playTrack(int index)
    {
        // Marks the index as current on the playlist, then starts it only when the adapter has an
        // item there and audioService is set; with no service nothing is sent. The bind branch is
        // reached only when audioService remains from an earlier binding that onStop dropped.
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // The service is asked to play through its own play action with the track index;
                // starting it this way keeps it running apart from the binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes the next updateControls rewrite the title from the
                // service.
                titleView = null;

                if (!audioServiceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private SharedPreferences preferences()
    {
        // Repeat and shuffle modes live in this named preferences file, separate from
        // getPreferences, which holds the list scroll row and player state.
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service, the screen's playlist and the indicator, then stores its
     * name under REPEAT_MODE with a synchronous commit so repeatMode reads it back at once; the
     * toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = preferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Shuffles the screen's list when SHUFFLE is chosen, then the service's list only if
     * hasSameOrder reports a different order from the screen's list, or if the screen has none.
     * When the service holds the very object the screen adopted in onServiceConnected, that object
     * was already shuffled in the first step. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast)
    {
        Playlist playlist = null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                if (currentPlaylist != null)
                {
                    if (!playlist.hasSameOrder(currentPlaylist))
                    {
                        playlist.shuffle();
                    }
                }
                else
                {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = preferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Reads the saved name with OFF as default. Enum valueOf never returns null, it throws for
     * unknown names, so the fallbacks to the playlist, the service and OFF are reached only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode repeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = preferences();
        if (prefs != null)
        {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null)
        {
            if (currentPlaylist != null)
            {
                repeat = currentPlaylist.repeatMode;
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
     * Works like repeatMode, with SEQUENTIAL as both the stored default and the final fallback,
     * read from the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode shuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = preferences();
        if (prefs != null)
        {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null)
        {
            if (currentPlaylist != null)
            {
                shuffle = currentPlaylist.shuffleMode;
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
     * Call to save the playlist state when the app goes to the background or is closing down
     */
    private void savePlaylistState()
    {
        // Stores the first fully visible row, turning -1 for no such row into 0, plus the
        // playlist's player state name and current index when a playlist exists, all in one
        // synchronous commit.
        int firstCompletelyVisibleItemPosition;

        if (layoutManager != null)
        {
            firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) firstCompletelyVisibleItemPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(EXTRA_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share item is forced into the action bar with the share icon; otherwise
        // it is removed from the menu.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a refresh that started
        // before the menu existed shows its progress now through startProgressWhenReady.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the superclass's createOptionsMenu result for the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
	}

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens: shuffle
     * shows off only for SEQUENTIAL, and repeat falls back to off for any mode other than
     * ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        MenuItem subMenuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            Playlist.ShuffleMode shuffle;

            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                shuffle = shuffleMode();
                int checkedItemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subMenuItem = subMenu.findItem(checkedItemId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            Playlist.RepeatMode repeat;

            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                repeat = repeatMode();
                int checkedItemId = R.id.repeat_mode_off;

                switch (repeat)
                {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        // Nothing to do; initialized to the default value above
                        break;
                }

                subMenuItem = subMenu.findItem(checkedItemId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean  handled = false;

        switch (item.getItemId())
        {
	        case R.id.refresh:
            {
                // The scroll row is saved before the expansion replaces the list, so
                // refreshAdapter can scroll back to it.
                savePlaylistState();
                expandPlaylist();

                // Two events are logged, one with this screen's label and one without a label.
                Analytics.trackEvent(m_activityName, "Refresh", "Audio39550");

                Analytics.trackEvent(m_activityName, "Refresh", null);

                handled = true;
                break;
            }

            case R.id.share:
            {
                // The share text prefers the service's track: the listening_to text with the title
                // when it is not the no_track text, followed by the URI for remote items. Without
                // a service track it describes the playlist's current item, and empty text falls
                // back to the label for currentIndex.
                String description = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isRemote())
                    {
                        if (description.length() > 0)
                        {
                            description = description + " ";
                        }
                        description = description + audio.uri;
                    }
                }
                else
                {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    {
                        description = describeItem(currentPlaylist.getCurrentItem());
                    }
                }
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, AudioLabels.getLabel(this, currentIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            // This item always answers with the no_current_track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // The shuffle choices leave handled false, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

        }

        if (handled)
        {
            return handled;
        }

		return super.onOptionsItemSelected(item);
	}

    /**
     * True when the service exists and holds the same playlist as this screen; it gates the
     * receivers, seeking, prev and next, and the play button state.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (currentPlaylist == null) return;

        if (!currentPlaylist.isValidIndex(position)) return;

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Each entry uses the row position as its item id and the action as its group id,
            // which onContextItemSelected decodes.
            menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs isPhone, which is true unless the device reports no phone
        // type.
        if (ringtoneEnabled && isPhone())
        {
            menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position; -1 goes to the superclass untouched.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case GROUP_ID_TRACK_INFO:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        // The track info is fetched while the wait dialog is shown
                        pendingItem = audioItem;
                        // onPrepareDialog for the wait dialog reads pendingItem and starts the
                        // fetch, so pendingItem must be set before showDialog.
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;
            }

            // The sound-setting groups first need WRITE_SETTINGS; without it the user is sent to
            // the system settings page, and onActivityResult resumes with the storage permission
            // step.
            case GROUP_ID_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_ID_SET_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case GROUP_ID_SET_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(REQUEST_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            // Falls back to the label for currentIndex when describeItem returns empty text; a
            // missing playlist or item shows an error toast instead of sharing.
            case GROUP_ID_SHARE:
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null)
                        {
                            String description;

                            description = describeItem(audioItem);
                            if (description.length() == 0)
                            {
                                description = getString(R.string.listening_to, AudioLabels.getLabel(this, currentIndex));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            sendIntent.setType("text/plain");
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

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Queuing applies only to downloadable, non-live items of an existing playlist.
            case GROUP_ID_CACHE_QUEUE:
                if (currentPlaylist == null) break;
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem == null) break;
                if (!audioItem.isDownloadable()) break;
                if (audioItem.type.isLiveStream()) break;

                // Item will be downloaded and then played automatically.
                int requestCode = IdGenerator.next();

                Playlist associatedPlaylist = currentPlaylist;
                String title = audioItem.title;

                // The PLAY intent names the row, player type 0, the playlist id, the manager's
                // prefix and the title; it is wrapped in a PendingIntent handed to the download,
                // along with a second PendingIntent that loads this screen's playlist file.
                Intent actionIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                actionIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                actionIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                if (associatedPlaylist != null)
                {
                    actionIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", associatedPlaylist.id);
                }
                actionIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39550_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty())
                {
                    actionIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                }

                Intent loadPlaylistIntent = Audio39550_PlaylistManager.loadIntent(this, Audio39550_PLAYLIST_FILENAME);
                actionIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                // Each PendingIntent gets a fresh IdGenerator request code so it does not match
                // and replace an earlier one.
                PendingIntent actionPendingIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                if (actionPendingIntent != null)
                {
                    // A bound cache service takes the request directly; otherwise a DOWNLOAD
                    // intent with AUTOPLAY true carries the same PendingIntent to the cache
                    // service.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, true, actionPendingIntent);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", actionPendingIntent);

                        startService(downloadIntent);
                    }

                    Analytics.trackEvent(m_activityName, "Play", "Audio39550");
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            // Dequeuing starts the same kind of download but with no play request attached.
            case GROUP_ID_CACHE_DEQUEUE:
                if (currentPlaylist == null) break;
                AudioItem dequeuedItem = currentPlaylist.getItem(position);
                if (dequeuedItem == null) break;
                if (!dequeuedItem.isDownloadable()) break;
                if (dequeuedItem.type.isLiveStream()) break;

                if (cacheService != null)
                {
                    cacheService.downloadUrl(dequeuedItem.uri);
                }
                else
                {
                    // Download without playing automatically
                    Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", dequeuedItem.uri);
                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case GROUP_ID_CACHE_UNCACHE:
                if (currentPlaylist == null) break;
                if (cacheService == null) break;
                AudioItem audioTrack = currentPlaylist.getItem(position);
                if (audioTrack == null) break;

                cacheService.cancelDownload(audioTrack.uri);
                break;
            // Deleting uses the bound service, or a DELETE intent when it is not bound.
            case GROUP_ID_CACHE_DELETE:
                if (currentPlaylist == null) break;
                AudioItem curItem = currentPlaylist.getItem(position);
                if (curItem == null) break;

                if (cacheService != null)
                {
                    cacheService.deleteCached(curItem.uri);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", curItem.uri);

                    startService(downloadIntent);
                }

                break;
            // Internal and external play both go through playTrack here.
            case GROUP_ID_PLAY_INTERNAL:
                playTrack(position);
                Analytics.trackEvent(m_activityName, "Play", "Audio39550");
                break;
            case GROUP_ID_PLAY_EXTERNAL:
                playTrack(position);
                Analytics.trackEvent(m_activityName, "Play", "Audio39550");
                break;
            // Pause and stop act only when the row is the current one in the list the service is
            // playing.
            case GROUP_ID_PAUSE:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if (currentPlaylist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_ID_STOP:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if (currentPlaylist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Clearing an error rewinds the item: if it is the current row of the playing list the
            // service also seeks to 0, otherwise only the cached progress is reset, which needs
            // the cache service. The rows are redrawn only when something changed.
            case GROUP_ID_CLEAR_ERROR:
                if (audioService == null) break;
                if (currentPlaylist == null) break;
                boolean positionChanged = false;
                if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        cacheService.setProgress(currentPlaylist.getUri(position), 0);
                    }
                    positionChanged = true;
                }
                else
                {
                    if (cacheService != null)
                    {
                        cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        positionChanged = true;
                    }
                }
                if (positionChanged)
                {
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null)
                    {
                        adapter1.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, including those that stopped early, reports the item as consumed.
        return true;
    }

    /**
     * Remembers the request and row, then sets the sound at once if storage writing is granted.
     * Otherwise it asks for WRITE_EXTERNAL_STORAGE with the request code itself, after a rationale
     * dialog when the system suggests one, and onRequestPermissionsResult finishes the job using
     * pendingPosition.
     */
    private void requestStorageAndSet(int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Check if the write storage permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            String promptMessage;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                promptMessage = getString(R.string.file_save_permission_request);
                showRationale(   promptMessage,
                                 new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Audio39550.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                                break;
                                            // No further function if the user chooses not to grant the permission or cancels the dialog
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                // Declining, or any other button, drops the pending
                                                // request.
                                                pendingRequestCode = -1;
                                                pendingPosition = -1;
                                                break;
                                        }
                                    }
                                    },
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            pendingRequestCode = -1;
                                            pendingPosition = -1;
                                        }
                                    });
            }
            else
            {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        else
        {
            // Permission is already available, start the ringtone being set
            switch (requestCode)
            {
                // The request code maps to its RingtoneManager type; an unknown code sets nothing
                // but still clears the pending state below.
                case REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // We no longer need these
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; backing out
     * of the dialog calls the cancel listener.
     */
    private void showRationale(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // The permission request codes equal the REQUEST_SET_* values, so each picks its
        // RingtoneManager type; an empty result array, which a cancelled request gives, sets
        // nothing. The pending state is cleared for every code afterwards.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // We no longer need these
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Stores the request, then explains and, on OK, opens the system page for changing system
     * settings for this package; the page's result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String promptMessage;

        promptMessage = getString(R.string.write_settings_permission_request);
        showRationale(promptMessage,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            // No further function if the user chooses not to grant the permission or cancels the dialog
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Clears the task and pending item, then posts the dialog work to handler, which was created
     * with the activity on its thread. The posted code removes the wait dialog, fills the track
     * info fields and shows the info dialog; artist, album and year are blanked so their rows stay
     * hidden.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        // Bring up the playlist item details dialog
        if (handler != null)
        {
            final AudioItem myItem = item;
            final StreamMetadata myMetadata = metadata;

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    // Both null and the StreamMetadata.empty() instance mean no stream data; the
                    // latter is compared by reference.
                    if (myMetadata == null || myMetadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = myItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        if (myMetadata.getSongTitle().length() > 0)
                        {
                            // Example: item title "Station" and song title "Song" give "Station",
                            // two line separators, then "Song".
                            trackInfoTitle = myItem.title + separator + separator + myMetadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = myItem.title;
                        }
                        StringBuilder shoutcastStatusBuilder = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online; listener
                        // counts and bitrate follow, one per line.
                        shoutcastStatusBuilder.append(getString(myMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastStatusBuilder.append(separator);
                        shoutcastStatusBuilder.append(getString(R.string.metadata_current_listeners, myMetadata.currentListeners, myMetadata.uniqueListeners));
                        shoutcastStatusBuilder.append(separator);
                        shoutcastStatusBuilder.append(getString(R.string.metadata_peak_listeners, myMetadata.peakListeners));
                        shoutcastStatusBuilder.append(separator);
                        shoutcastStatusBuilder.append(getString(R.string.metadata_max_listeners, myMetadata.maxListeners));
                        shoutcastStatusBuilder.append(separator);
                        shoutcastStatusBuilder.append(getString(R.string.metadata_bitrate, myMetadata.bitrate));
                        trackInfoShoutcast = shoutcastStatusBuilder.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = myItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records whether the item URI differed from lastBadHtml.
                    if (hasNewSource(myItem.uri))
                    {
                        Analytics.trackEvent(m_activityName, "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent(m_activityName, "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, so a live stream whose URL equals it
     * is shown at once with empty metadata instead of being fetched; lastBadHtml is kept across
     * recreation under "LastBad7Html".
     */
    private boolean hasNewSource(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept so onPrepareDialog and onSaveInstanceState can reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info,null);


            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Closing the dialog by OK or by cancelling clears showingTrackInfo, so it is
                    // not shown again after recreation.
                    @Override
                    public final void onClick(DialogInterface d, int w)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

            case DIALOG_WAIT_FOR_TRACK_INFO:

                // Cancelling the wait dialog stops the fetch only when a task exists; without one
                // the dialog simply closes.
                ProgressDialog retval = new ProgressDialog(this);
                retval.setMessage(getString(R.string.getting_track_info));
                retval.setIndeterminate(true);
                retval.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });

                return retval;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Nothing is filled unless the dialog is meant to be shown and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                // An empty or missing title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    title.setText(trackInfoTitle);
                }
                else
                {
                    title.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section, made of heading, divider and text, is shown with its value or hidden
            // entirely when the value is null or empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);

                    // Restore the scroll position (needs to happen after the text is set).
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the new text has been laid
                    // out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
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
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_WAIT_FOR_TRACK_INFO:
            // Preparing the wait dialog is what starts the fetch for pendingItem, with a callback
            // built from this activity and the item.
            final AudioItem audioItem = pendingItem;
            // With no item the dialog is removed in a posted runnable, after this prepare call
            // returns, and the failure is logged.
            if (audioItem == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
                }

                Analytics.trackEvent(m_activityName, "Show Track Info", "Error (AudioItem null)");

                return;
            }

            // Live streams are queried for stream metadata unless their URI equals lastBadHtml, in
            // which case the info dialog opens at once with empty metadata.
            if (audioItem.type.isLiveStream())
            {
                if (hasNewSource(audioItem.uri))
                {
                    pendingItem = audioItem;
                    final Audio39550$TrackLoadCallback callback = new Audio39550$TrackLoadCallback(this, audioItem);
                    MetadataFetchTask task;
                    task = new MetadataFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
                else
                {
                    showTrackInfo(audioItem, StreamMetadata.empty());
                }
                break;
            }

            pendingItem = audioItem;
            final Audio39550$TrackMetadataCallback callback = new Audio39550$TrackMetadataCallback(this, audioItem);
            // Assets are opened relative to the playlist folder: folder "audio" and uri "a.mp3"
            // open "audio/a.mp3", while an empty or missing folder uses the uri as it is.
            if (audioItem.isAsset())
            {
                AssetInfoTask task = new AssetInfoTask(callback);
                trackInfoTask = task;

                try
                {
                    AssetManager assetManager = getAssets();
                    AssetFileDescriptor afd;
                    String baseFilename = audioItem.uri;
                    String basePath = currentPlaylist != null ? currentPlaylist.folder : null;
                    String filename;
                    if (basePath == null || "".equals(basePath))
                    {
                        filename = baseFilename;
                    }
                    else
                    {
                        filename = basePath + "/" + baseFilename;
                    }

                    afd = assetManager.openFd(filename);
                    task.execute(new AssetFileDescriptor[]{afd});
                }
                catch (IOException e)
                {
                    // If the asset cannot be opened, the task and item are dropped and a fallback
                    // runnable built from the item is posted.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;

                    if (handler != null)
                    {
                        handler.post(new Audio39550$TrackInfoFallback(this, audioItem));
                    }
                }
            }
            else
            {
                // Other items are read by FileMetadataTask from their uri.
                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
            }

            break;

        default:
            // Nothing to do; the id value has no matching case
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings page, the pending sound request moves on to the storage
        // permission step only if writing settings is now allowed and a request is still pending;
        // otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    requestStorageAndSet(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is available or it reports any phone type other than NONE;
        // only a device reporting no phone counts as not a phone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;

        return false;
    }

    /**
     * Handles requests to set a track as the ringtone, notification sound or alarm sound.
     * External storage must be available.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and a phone for the ringtone type, each failure showing its own toast. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type, and reports through
        // the actions SetRingtoneReceiver listens for.
        String storageState = Environment.getExternalStorageState();
        AudioItem item = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (currentPlaylist != null)
            {
                if (currentPlaylist.isValidIndex(position))
                {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have labels; any other value throws
     * IllegalArgumentException. setRingtone calls it only with the type it was given.
     */
    private String typeLabel(int ringtoneType)
    {
        String ringtoneTypeDescription;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeDescription = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeDescription = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeDescription = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeDescription;
    }

    /**
     * Builds information about the audio item that is suitable for display in the share dialog box.
     * @param audioItem reference to the audio item to describe
     * @return the "listening to" text for the item
     */
    private String describeItem(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)", skipping empty parts and dropping the parentheses
        // when all three are empty, then appends the URI for remote items. Example: title "T",
        // artist "A", year "Y" and no album give "T (A, Y)". An item with no title falls back to
        // its URI, a null item gives empty text, and the result is wrapped in the listening_to
        // string.
        String trackName = "";
        String details;

        if (audioItem != null)
        {
            trackName = audioItem.title;

            if (trackName != null && trackName.length() > 0)
            {
                boolean hasTypeDetail1;
                boolean hasTypeDetail2;
                boolean hasTypeDetail3;

                String typeDetailLabel1 = audioItem.artist;
                String typeDetailLabel2 = audioItem.album;
                String typeDetailLabel3 = audioItem.year;
                hasTypeDetail1 = typeDetailLabel1 != null && typeDetailLabel1.length() > 0;
                hasTypeDetail2 = typeDetailLabel2 != null && typeDetailLabel2.length() > 0;
                hasTypeDetail3 = typeDetailLabel3 != null && typeDetailLabel3.length() > 0;

                if (hasTypeDetail1 || hasTypeDetail2 || hasTypeDetail3)
                {
                    details = " (";
                    if (hasTypeDetail1)
                    {
                        details = details + typeDetailLabel1;
                        if (hasTypeDetail2)
                        {
                            details = details + ", " + typeDetailLabel2;
                        }
                        if (hasTypeDetail3)
                        {
                            details = details + ", " + typeDetailLabel3;
                        }
                    }
                    else if (hasTypeDetail2)
                    {
                        details = details + typeDetailLabel2;
                        if (hasTypeDetail3)
                        {
                            details = details + ", " + typeDetailLabel3;
                        }
                    }
                    else if (hasTypeDetail3)
                    {
                        details = details + typeDetailLabel3;
                    }

                    details = details + ")";
                    trackName = trackName + details;
                }

                // If the item is a URL, add it
                if (audioItem.isRemote())
                {
                    if (trackName.length() > 0) trackName = trackName + " ";
                    trackName = trackName + audioItem.uri;
                }
            }
            else
            {
                String alternativeName = audioItem.uri;
                if (alternativeName != null && alternativeName.length() > 0)
                {
                    trackName = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
	}

    /**
     * Sends requests to the audio service when the user taps the control bar buttons
     * (play, pause, etc.), and toggles the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the current list to the service and starts at the playlist's current
            // index, or 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);

                Analytics.trackEvent(m_activityName, "Play", "Audio39550");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next go to the service only when it is playing this list; otherwise they
            // just move the playlist's current index and redraw the rows.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio39550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (currentPlaylist != null)
                {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio39550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeat;

            repeat = repeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (repeat)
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
                    // Nothing to do here
                    break;
            }
        }
    }

    /**
     * Control bar buttons and labels
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Audio loading and playback display
     */
    private SeekBar seekBar;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu checks and onSaveInstanceState keeps.
     */
    private void startRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if the item exists and drops any deferred request either way.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

	/**
	 * The controls on the player graphics represent the state based on the
     * state of the audio service.
     */
    private void updateControls()
    {
        // The seek bar is looked up on every call, so it is found again after onStop cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
        {
            // When the service is missing or holds another list, the bar resets to the no_track
            // state and the rows are redrawn.
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                int currentPosition;
                // The seek bar's maximum is the service's duration, so progress values and
                // positions share the service's units.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached, no title was set, or
                // the no_track text shows; an error or a blank set by the receiver otherwise
                // stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                currentPosition = audioService.getPosition();
                // A position of -1 counts as unknown and shows 0:00; the same holds for a duration
                // of -1 below.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int millis = audioService.getDuration();
                if (millis != -1)
                {
                    setTotalTime(TimeFormatter.format(millis));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // While playing, progressUpdater is scheduled one second later to keep the bar
                    // moving.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call; user drags always update the time text but seek
            // the service only when it plays this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // Seek commands only apply while playing this list
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; once playback stops the next run
     * does not repost and the chain ends, and a missing service or seek bar ends it too.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Can't do anything if the seek bar objects have not been created
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition;

                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Key for the saved scroll row in the activity's own preferences.
     */
    static final String EXTRA_LIST_INDEX = "listIndex";
    /**
     * File name under which the playlist manager loads and saves this screen's list.
     */
    private static final String Audio39550_PLAYLIST_FILENAME = "Audio39550_playlist.json";
    /**
     * Dialog ids for showDialog; the group ids below number context menu groups separately, so
     * equal values among dialogs, groups and request codes do not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
    private static final int GROUP_ID_TRACK_INFO = 6;

    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE= 4;

    /**
     * Permission request codes 1 to 3 come back in onRequestPermissionsResult, while
     * REQUEST_WRITE_SETTINGS returns through onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int GROUP_ID_CACHE_QUEUE = 11;
    private static final int GROUP_ID_CACHE_DEQUEUE = 12;
    private static final int GROUP_ID_CACHE_UNCACHE = 13;
    private static final int GROUP_ID_CACHE_DELETE = 19;
    private static final int GROUP_ID_PLAY_INTERNAL = 14;
    private static final int GROUP_ID_PLAY_EXTERNAL = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_CLEAR_ERROR = 18;

    /**
     * True while the track info dialog is meant to be visible; saved with the instance state and
     * cleared when the dialog is closed.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * The playlist this screen shows and edits; receivers, the service connection and the menus
     * replace or update it, and after onServiceConnected it may be the service's own object.
     */
    private Playlist currentPlaylist;
    private MetadataLoader metadataLoader;
    
    /**
     * Row requested through the AutoPlayTrack extra, -1 for none; onServiceConnected or
     * refreshAdapter serves it once and then resets it.
     */
    private int autoPlayTrack = -1;

   /**
    * Each tick flips the current time between visible and invisible; it is started on pause and
    * stopped by startBlink and in onDestroy.
    */
   final private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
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
        }
    });

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        // The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an ERROR broadcast; the
        // age limit is passed in milliseconds.
        intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.action.LOAD", null, this, Audio39550_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", Audio39550_PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39550.PlaylistManager.action.SAVE", null, this, Audio39550_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", Audio39550_PLAYLIST_FILENAME);

        // The intent carries only the file name, so the list to save is handed over through the
        // manager's static setter first.
        Audio39550_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Sync the given playlist with the state of the audio service and hand it to the service.
     * @param playlist the playlist to sync
     */
    private void syncQueuedPlaylist(Playlist playlist)
    {
        // Nothing happens without a service or a list.
        if (audioService == null || playlist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();

            // The comparison uses the currentPlaylist field, not the parameter; the receivers pass
            // currentPlaylist, so both are the same object there.
            if (!servicePlaylist.isEqualTo(currentPlaylist))
            {
                // Sync the current track with the state of the service
                if (!servicePlaylist.isSamePlaylist(playlist)) return;

                // The service's index is kept unless it is -1 or names a different item than the
                // one playing; then the playing item is searched in the new list, first as an item
                // and then by URI. Example: the service index is -1 while item X plays, and the
                // new list holds X at 6, so index becomes 6.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        index = playlist.indexOf(item);
                        if (index == -1)
                        {
                            index = playlist.indexOfUri(item.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index outside the new list, including -1, leaves its current index unchanged.
                if (playlist.isValidIndex(index))
                {
                    playlist.setCurrentIndex(index);
                }
            }

            // The service's state is copied even when the two lists are equal.
            playlist.playerState = audioService.getState();
        }

        // The list is handed to the service, starting at position 0.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Reconciles cache records with files on disk and with the audio service on a background
     * thread, then redraws the rows if anything changed. The activity field must be set before
     * execute, and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio39550 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Returns false at once without a playlist or a bound cache service.
            if (activity.currentPlaylist == null || activity.cacheService == null)
            {
                return false;
            }

            boolean anyChanged = false;
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean dequeuingEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                // With a service, the item it plays counts as current only when it plays this
                // list; otherwise AudioItem.empty() is what each item is compared with.
                boolean playlistIsActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int playlistSize = activity.currentPlaylist.size();
                for (int i = 0; i < playlistSize; i++)
                {
                    if (isCancelled()) break;

                    AudioItem audioItem = activity.currentPlaylist.getItem(i);
                    if (audioItem == null) continue;

                    String fromUri = audioItem.uri;
                    boolean changed = false;
                    boolean isCurrentItem = audioItem.isSameAs(currentItem);

                    if (activity.cacheService.containsItem(fromUri))
                    {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        // A record marked cached loses that mark when caching is off or its file
                        // is gone.
                        if (cacheItem.cached)
                        {
                            // The downloaded file must still exist
                            boolean  cachedMediaExists = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                            if (!cachedMediaExists)
                            {
                                activity.cacheService.setSaved(fromUri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A DOWNLOADED record not yet marked becomes cached if its file
                            // exists, or returns to NONE otherwise; either way it counts as
                            // changed.
                            boolean  cachedMediaExists = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                            if (cachedMediaExists)
                            {
                                activity.cacheService.setSaved(fromUri, true);
                            }
                            else
                            {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // Queued downloadable, non-live items start downloading when auto download
                        // is on; a record still marked PLAYING or STREAMING but not being played
                        // is set to STOPPED.
                        CacheItem.CacheState  state = cacheItem.state;
                        if (dequeuingEnabled && state == CacheItem.CacheState.QUEUED)
                        {
                            // Start the download of queued items
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                activity.cacheService.downloadUrl(audioItem.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                 (!playlistIsActive || !isCurrentItem))
                        {
                            // The item is marked as playing but is not the item the audio service is playing
                            activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The item being played mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; in any other service state continue moves on
                    // to the next item.
                    if (playlistIsActive && isCurrentItem)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            // Keeps the cache state for the item in sync with the state of the audio service
                            if (activity.audioService.isStreaming())
                            {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                        }
                        else
                        {
                            continue;
                        }

                        changed = true;
                    }

                    if (changed)
                    {
                        anyChanged = true;
                    }
                }
            }
            else
            {
                // Without a service only the cached-file checks run, with no queue or playback
                // state handling.
                int playlistSize = activity.currentPlaylist.size();
                for (int i = 0; i < playlistSize; i++)
                {
                    if (isCancelled()) break;

                    AudioItem audioItem = activity.currentPlaylist.getItem(i);
                    if (audioItem == null) continue;

                    String fromUri = audioItem.uri;
                    boolean changed = false;

                    CacheItem cacheItem = null;
                    if (activity.cacheService.containsItem(fromUri))
                    {
                        cacheItem = activity.cacheService.getCacheItem(fromUri);
                        if (cacheItem.cached)
                        {
                            boolean  cachedMediaExists = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                            if (!cachedMediaExists)
                            {
                                activity.cacheService.setSaved(fromUri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean  cachedMediaExists = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                            if (cachedMediaExists)
                            {
                                activity.cacheService.setSaved(fromUri, true);
                            }
                            else
                            {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        anyChanged = true;
                    }
                }
            }

            // The Boolean result reaches onPostExecute on the UI thread.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            boolean anyChanged = (Boolean)result;

            if (!isCancelled() && anyChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise checks that the path the
     * service gives for the name exists.
     */
    private boolean isCachedFile(String filename)
    {
        if (cacheService == null) return false;
        if (filename == null || filename.length() == 0) return false;

        return new File(cacheService.getFilePath(filename)).exists();
    }

    private void showToast(String message)
    {
        if (message == null || message.length() == 0) return;

        // The toast is created once with empty text and then reused with each new message.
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

    /**
     * SHUFFLE only recolors with primaryColor and keeps the current image; SEQUENTIAL and any
     * other value reset the shuffle icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon, and its
     * second setColorFilter replaces the first, leaving primaryColor in SRC_IN mode; OFF and other
     * values use inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (mode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Function to update the player buttons, show play if not playing and pause if playing.  If the
     * player has not been initialized or is not playing, always  show the play button.
     */
    private void updatePlayButtons(boolean playing)
    {
        // The buttons show playing only when the service plays this list, so playback of another
        // list leaves the play button showing; exactly one of play and pause is visible when both
        // exist.
        boolean buttonsPlaying = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (buttonsPlaying)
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
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton  != null)
        {
            if (buttonsPlaying)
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
     * The view is looked up on first use and kept; a missing view makes the call do nothing.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Function to update the current playback progress text to the given value
     *
     * @param text the updated value for the time in minutes:seconds
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Every title goes through here into statusText, which the receivers and updateControls
     * compare with the no_track text to decide whether to overwrite it; it is stored even when the
     * title view is missing, and it is saved and restored with the instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    // Resets the blink timer and shows the current time
    private void startBlink()
    {
        // Only acts once the time view has been found, which setCurrentTime does on first use.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
