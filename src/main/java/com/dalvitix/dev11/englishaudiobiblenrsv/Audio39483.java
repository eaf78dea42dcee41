/*
 * Shows a list of audio tracks with a playback bar and drives a bound AudioService for playback
 * and an AudioCacheService for downloads. onCreate builds the playlist directly from resource
 * arrays, or, when it is expandable, asks the Audio39483_PlaylistManager service to load or expand
 * it. The manager's local broadcasts reach PlaylistManagerReceiver, which installs the list as
 * currentPlaylist, syncs it with the audio service and refreshes the adapter. Binding and receiver
 * registration happen in onStart and are undone in onStop, and AudioServiceReceiver keeps the seek
 * bar, times, title and buttons in step with playback, but only while the service plays this
 * activity's list. Menus change shuffle and repeat modes (persisted in shared preferences), share
 * text, start downloads and set a track as a system sound after permission steps. The track info
 * dialog is filled by background metadata tasks, and its text survives recreation through the
 * saved instance state.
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

/**
 * The activity is its own click listener for the toolbar buttons and its own track listener for
 * the adapter, which calls onTrackClick on a tap and onCreateTrackContextMenu when a row's context
 * menu opens.
 */
public class Audio39483 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
    private static boolean enabled = true;
    /**
     * A single helper is shared by every instance; isAdEnabled asks it with the "none" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last highlight color passed to applyThemeColors; it stays unset when that method
     * receives -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", written back to the view in onCreate, and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;

    // Bound audio service
    private AudioService audioService;

    // Local broadcast manager and receivers to listen for events
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers it only
     * when the field is null, and onStop unregisters it and sets it back to null, so repeated
     * start/stop cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Cache service connection state
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop or on disconnect; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;

    // Metadata loader, released when the cache service disconnects
    private MetadataLoader metadataLoader;

    // Show Track Info dialog fields
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved in onSaveInstanceState and applied again by
     * onPrepareDialog; new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog (id 2). Empty or null values hide the matching heading,
     * line and text views in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value is
     * saved in the bundle and makes onCreate treat the activity as retaining.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml; // Address of the last item without valid track info.
    // This is used by several threads, so it is marked volatile.

    // List information
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available;
     * onCreate starts it as false.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Every list refresh in this class goes through the adapter of this view, so code that runs
     * before onCreate finishes must not touch it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist shown in the list
    private Playlist currentPlaylist;

    // Cache
    private Audio39483.CacheUpdateTask cacheTask;

    // Toolbar
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so that the
     * next refresh finds them in the current layout.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Found in onCreate, or later by setPlayButtonsVisible if onCreate found none; exactly one of
     * the two is visible after each update.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Index passed to AudioLabels.getLabel when a share message has no other text; -1 as set here.
     */
    int labelIndex = -1;

    // Permissions
    private int pendingRequest = -1, pendingTrack = -1;

    // Support for multiple players
    private PlayerType playerType = PlayerType.STREAM;

    // Configurable toast viewer
    private Toast toast = null;

    // Colors
    private int activeColor = -536870913, inactiveColor = -536870913;

    // Service bindings and binding state
    private boolean serviceBound = false, bindingStarted = false;

    // Configuration settings
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which context menu items are added and also guard the matching handlers
     * in onContextItemSelected, so turning one off removes both the item and its action.
     */
    private boolean notificationSoundEnabled = false;
    /**
     * Gates the alarm sound item and its handler in the same way as the other sound flags.
     */
    private boolean alarmSoundEnabled = false;
    /**
     * Gates the Share item of the track context menu.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the action bar or is
     * removed.
     */
    private boolean showShareAction = true;

    // Blinking paused state
    private boolean blinkVisible = false;

    // Handler used to post to the UI thread
    private final Handler handler = new Handler();

    // Playlist loading
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the Refresh item; while it is null, startRefreshSpin
     * only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from the moment the track info dialog is shown until its OK button or cancel clears it;
     * saved so the dialog text can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    // Current rotation
    private int rotation = -1;

    /**
     * Ads are enabled only if the shared helper allows them for the "none" key.
     */
    @Override
    protected final boolean isAdEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The string array names the activity classes that the base class can use.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39483_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls are inflated before buttons are looked up, the recycler is
     * set up before any playlist is fed to the adapter, and saved state is read before deciding
     * how old a saved playlist file may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setActivityTitle(R.string.Audio39483_activity_title);
        // The ViewStub is replaced by the music_controls layout; passing -1 (View.NO_ID) to
        // setInflatedId lets the inflated root keep its own id from that layout.
        ViewStub controlsLayout = (ViewStub) findViewById(R.id.music_controls);
        if (controlsLayout != null)
        {
            controlsLayout.setLayoutResource(R.layout.music_controls);
            controlsLayout.setInflatedId(-1);
            View container = controlsLayout.inflate();
            // If inflation gives no view, the stub is hidden so the bar takes no space.
            if (container == null)
                controlsLayout.setVisibility(View.GONE);
        }
        // The button fields may already be set, so they are only looked up when still null; each
        // found button routes its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        // Set up the recycler view and its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its item contents, which lets RecyclerView skip some
        // layout work when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the state saved before a configuration change
        boolean isRetaining;
        // Restores the track info, refresh and status state written in onSaveInstanceState; the
        // keys must match those used there exactly.
        if (savedInstanceState != null)
        {
            // Reconfigure the track info dialog, if showing when rotation occurred.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling "LastBad7Html" matches the one written in onSaveInstanceState;
            // changing one without the other loses the remembered address.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            isRetaining = false;
            // A saved trackInfoItem means a track info fetch was in progress before the activity
            // was recreated.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                isRetaining = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back into the title view at once, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            isRetaining = false;

        // Get the auto-play intent value
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not start the
        // requested track again.
        if (intent != null && savedInstanceState == null)
        {
            // -1 means nothing to auto-play; a value of 0 or more is consumed by whichever of
            // updateAdapter or onServiceConnected first sees both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the play list manager is loading or attempting to expand the playlist
        // from the web, do not attempt to load locally.
        if (!Audio39483_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39483_track_types, R.array.Audio39483_track_files);
            if (playlistExpandable)
            {
                // The playlist can be loaded from file and update its contents from web.  The Refresh
                // action item is needed so users can force this.
                needRefreshAction = true;
                // With the track info dialog showing or its fetch in progress the age limit is 0,
                // otherwise 86400000 ms, which is 24 hours; the value is sent to the manager as
                // MAX_AGE_MILLISECS.
                long maxAgeMillis = showingTrackInfo || isRetaining ? 0L : 86400000L;
                loadPlaylistFromFile(maxAgeMillis);
            } else
            {
                // Build the playlist from the resources
                Context context = this;
                // A fixed playlist is built from the parallel resource arrays of files, titles,
                // descriptions and types, tagged with the path and this class name, and given the
                // stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
                expander.path = "Audio39483/playlist_342287_214224_39483";
                expander = expander.addTracks(context,
                        R.array.Audio39483_track_files, R.array.Audio39483_track_titles,
                        R.array.Audio39483_track_descriptions, R.array.Audio39483_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The built list becomes the one the adapter shows and the one compared with the
                // service's list by isSamePlaylist.
                currentPlaylist = expander.build();

                // Create the adapter
                updateAdapter();
            }
        } else
        {
            // The list manager is loading or attempting to expand the list from the web.
            if (savedInstanceState == null)
            {
                // After recreation the saved values are kept; only a fresh start recomputes
                // whether the list is expandable and whether Refresh is needed.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39483_track_types, R.array.Audio39483_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinning Refresh item; a plain load does not.
            if (Audio39483_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // Want the hardware volume buttons to affect STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad initialization
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is recorded in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Apply colors to toolbar icons
        applyToolbarColors(-1);
    }

    /**
     * Applies the specified color to the toolbar icons.
     *
     * @param color Colors the icons with this color.  If -1, the color is derived
     *              from the toolbar theme primary text color.
     */
    private void applyToolbarColors(int color)
    {
        // Apply the specified color to the toolbar icons, or, if -1, use
        // the primary text color from the toolbar theme.
        if (color == -1)
        {
            // A theme id of 0 means the attribute is not set, and activeColor then keeps its
            // previous value.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        } else
            activeColor = color;

        // Computing inactive color
        inactiveColor = activeColor;
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color when the toolbar theme exists; shuffle and repeat indicators use it
        // to show an "off" state.
        int toolBarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0)
        {
            // getThemeColor's result is passed to getSecondaryTextColor together with activeColor,
            // which yields the inactive color.
            int primaryTextColor = ThemeUtils.getThemeColor(this, toolBarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(primaryTextColor, activeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the given color, so the same
        // black drawables can follow any theme.
        View view = findViewById(R.id.play);
        if (view != null)
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.pause);
        if (view != null)
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.track_title);
        if (view != null)
            ((TextView) view).setTextColor(activeColor);
        view = findViewById(R.id.time_current);
        if (view != null)
            ((TextView) view).setTextColor(activeColor);
        view = findViewById(R.id.prev);
        if (view != null)
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.next);
        if (view != null)
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when a mode is on.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            ((ImageView) view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            ((ImageView) view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.time_total);
        if (view != null)
            ((TextView) view).setTextColor(activeColor);
    }

    /**
     * Applies the specified controls background and toolbar colors.
     *
     * @param highlightColor The playback controls background color, or -1 to leave it unchanged.
     * @param toolbarColor   The toolbar icon color.  If this value is -1 the icons are
     *                       colored based on the "primary text" color of the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int highlightColor, int toolbarColor)
    {
        // Apply highlight color
        if (highlightColor != -1)
        {
            // The color is stored even if the controls view is missing, so controlsBackgroundColor
            // always holds the last highlight given here.
            controlsBackgroundColor = highlightColor;
            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null)
                playbackControls.setBackgroundColor(controlsBackgroundColor);
        }

        // Apply toolbar color
        applyToolbarColors(toolbarColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding happens here rather than in onCreate so that it pairs with the unbinding in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindingStarted)
        {
            // bindingStarted blocks a second bindService call while the first is still pending,
            // because serviceBound only turns true in onServiceConnected.
            bindingStarted = true;
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent with the start action; the same value is used by the play
            // intents in onClick and the download-and-play path.
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache connection sets cacheServiceBound when it connects, so a start before that
            // happens can bind once more.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for the audioService broadcasts with an intent filter that has those action strings
        if (audioServiceReceiver == null)
        {
            // Actions and the default category must match what the audio service broadcasts
            // locally, or AudioServiceReceiver gets nothing.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the object
            audioServiceReceiver = new AudioServiceReceiver();
            // Registration is on the local broadcast manager, so only broadcasts sent through that
            // manager inside the app are received.
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null)
        {
            // Ringtone results come back as RINGTONE_SET or ERROR from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the object
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register for PlaylistManager broadcasts
        if (playlistManagerReceiver == null)
        {
            // The manager reports loading, saving, expanding and errors through these actions, all
            // prefixed with this activity's name so another list's manager does not trigger this
            // receiver.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the object
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update the player controls
        refreshPlayerUi();
    }

    /**
     * Runs when the activity comes back from being stopped; a manager job that finished in the
     * meantime sent its broadcast while no receiver was registered, so its status is checked here
     * instead.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // If the playlist expansion has completed, then expand the playlist.
            // If the playlist saving has completed, then re-load and use the saved list.
            PlaylistStatus status = Audio39483_PlaylistManager.getStatus(this);
            // EXPANDED starts a fresh expansion, while SAVED reloads the saved file with the 24
            // hour age limit; other statuses leave the list as it is.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;
                loadPlaylistFromFile(maxAgeMillis);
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

    @Override // Activity
    protected void onPause()
    {
        // The list position and player state are written to preferences on every pause so
        // updateAdapter can scroll back to the same row later.
        super.onPause();

        // Save the playback state and clear retaining list
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        // A new ad is loaded into the content ad layout after the base class reloads its own.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in reverse: saves the list, cancels the cache task, unbinds both services,
     * unregisters the three receivers and forgets cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current playlist, unless its list manager is still running
        if (playlistExpandable && !Audio39483_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // Stop the cache update task
        if (cacheTask != null)
        {
            // Cancels the cache update task and drops it.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service if necessary
        if (serviceBound)
        {
            // Clearing both flags lets the next onStart bind again from scratch.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            // Unbinding here and clearing the flag lets onStart bind the cache service again.
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the audioService broadcasts
        if (audioServiceReceiver != null)
        {
            // Unregistering before the activity stops keeps broadcasts from reaching views of a
            // stopped activity.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtoneService broadcasts
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManager broadcasts
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget the views
        trackTitleView = null;
        // The next refreshPlayerUi and setTrackTitle look the views up again, which matters after
        // the layout is recreated.
        seekBar = null;

        // Stop the refresh animation
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops a running metadata fetch from calling back into a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Forget the service
        audioService = null;

        // Stops the blink timer before the base class finishes destroying the activity.
        blinkTimer.stop();

        // Continue with the super method
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        // The base class result is returned unchanged.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle save)
    {
        super.onSaveInstanceState(save);

        // Only a pending fetch is saved; onCreate treats its presence as a sign to reload the
        // playlist with age limit 0.
        if (trackInfoItem != null)
            save.putParcelable("GettingTrackInfo", trackInfoItem);
        save.putString("LastBad7Html", lastBadHtml);
        save.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                save.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All dialog text is saved even when the dialog is closed, so values may be null after a
        // restore and onPrepareDialog handles null as empty.
        save.putString("TrackInfoTitle", trackInfoTitle);
        save.putString("TrackInfoAlbum", trackInfoAlbum);
        save.putString("TrackInfoArtist", trackInfoArtist);
        save.putString("TrackInfoYear", trackInfoYear);
        save.putString("TrackInfoShoutcast", trackInfoShoutcast);
        save.putString("TrackInfoDescription", trackInfoDescription);
        // Saving the pending spin request lets the Refresh animation start once the menu is
        // created again.
        save.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        save.putBoolean("NeedRefreshAction", needRefreshAction);
        save.putBoolean("PlaylistIsExpandable", playlistExpandable);
        save.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restore)
    {
        // Everything needed is restored in onCreate, so nothing more happens here.
        super.onRestoreInstanceState(restore);

    }

    /**
     * Starts the playlist manager service that expands the playlist, and shows
     * the refresh progress.  The playlist manager receiver handles the result.
     */
    private void expandPlaylist()
    {
        // The intent carries resource ids rather than the data itself, and the manager builds the
        // expanded list from those arrays and the playlist handed over through setCurrentPlaylist.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39483_PlaylistManager.class);

        // The list handed to the manager gets only path, load mode, modes and owner class here;
        // addTracks is not called on this expander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39483/playlist_342287_214224_39483";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        // The list is passed through a static setter on the manager before the service starts, so
        // this call must stay ahead of startService.
        Audio39483_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39483_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39483_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39483_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39483_track_types);
        // The file name is the same one used by loadPlaylistFromFile and savePlaylistFile, so an
        // expanded list can be read back later.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39483_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the file itself, which is why onStop skips
        // its own save while the manager is busy.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpin();
    }

    /**
     * Creates or re-uses the adapter associated with the list and feeds the current
     * playlist to it.  The list is scrolled to the saved position, and a pending
     * auto-play track is started.
     */
    private void updateAdapter()
    {
        // There may be no recycler
        if (recyclerView == null)
            return;

        // Create the adapter and set it
        PlaylistAdapter adapter;
        // The first call creates the adapter with this activity as both click listeners; later
        // calls keep the same adapter and only swap its playlist, so scroll state and view holders
        // survive a reload.
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio39483);
            recyclerView.setAdapter(adapter);
        } else
        {
            // The playlist may have changed
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        // Find the saved index
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // The index saved by savePlaybackState brings the list back to the row that was first
            // fully visible when the activity paused; 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Attempt to start playing the current playlist
        if (currentPlaylist != null && audioService != null)
        {
            // An explicit auto-play request wins over autoPlayFirst, and either needs both a
            // playlist and a bound service, so a call made before the service connects leaves the
            // request for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                // The caller intended to play the specified track
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // A stopped service always takes the new track, a paused one only if it is paused
                // on a different list; for example, paused on this same list keeps the paused
                // track and its position.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                // The request is consumed whether or not the track was started, so it fires at
                // most once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst)
            {
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            } else
                return;
            // Reached only after one of the two auto-play branches; the else branch above returns
            // without touching either flag.
            autoPlayFirst = false;
        }
    }

    /**
     * Adapter callback for a tap on a row; a negative index is ignored.
     */
    @Override // PlaylistAdapter.OnTrackClickListener
    public final void onTrackClick(int trackIndex)
    {
        // Select this track and play it
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);

        // Log an event
        String eventName = getEventName();
        String eventLabel = getString(R.string.Audio39483_activity_title);
        // The analytics event is logged after playTrack has been called.
        Analytics.trackEvent("Audio", "Play", "Audio39483");
    }

    /**
     * Plays the track at the specified index in the current playlist.
     *
     * @param trackIndex Play the track with this index.
     */
    private void playTrack(int trackIndex)
    {
        // The playlist may be empty
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);
        // The item is taken from the adapter, not from the playlist, so the index must match the
        // rows the adapter shows; without an adapter or item nothing is played, though the
        // playlist's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            // Start the service that plays the track
            if (audioService != null)
            {
                // The service receives this activity's playlist before the start intent, so the
                // TRACK_INDEX extra refers to positions in this list; startPosition 0 and no
                // auto-resume start the track from the beginning.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // The action string comes from the service itself, so the intent matches whichever
                // player action the service expects.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Look up the track title view again
                trackTitleView = null;

                // Bind to the service if it is not bound yet
                if (!serviceBound)
                {
                    // If the service was not yet bound, the same intent is used to bind, and
                    // onServiceConnected then refreshes the controls; otherwise they are refreshed
                    // at once.
                    bindingStarted = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else
                    refreshPlayerUi();
            }
        }
    }

    /**
     * Gets the preferences shared by the audio activities.
     */
    private SharedPreferences getPrefs()
    {
        // One preference file is shared by the audio activities, holding REPEAT_MODE and
        // PLAYLIST_MODE under their enum names.
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Persists the repeat mode and updates the service and playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set the repeat mode for the service and playlist
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        // The mode goes to the service, to the local playlist and to the indicator, so all three
        // agree before the setting is saved.
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        // Show the repeat state image
        updateRepeatIndicator(repeatMode);

        // Make the setting persistent
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored so getRepeatMode can read it back with valueOf; commit
                // writes synchronously before the method returns.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast, if needed
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Persists the shuffle mode and updates the service and playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set the shuffle mode for the playlist first
        if (currentPlaylist != null)
        {
            // Turning shuffle on reshuffles the local list each time; turning it off only changes
            // the mode field here.
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        // Transfer the mode to the playlist of the service
        Playlist playlist;
        // The service may hold a different list object than currentPlaylist, so its mode is set
        // separately.
        if (audioService != null)
            playlist = audioService.getPlaylist();
        else
            playlist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when there is no local list or its order
                // differs from the local one; if both already share the order, a second shuffle is
                // skipped.
                if (currentPlaylist == null ? true :
                        !playlist.hasSameOrder(currentPlaylist))
                    playlist.shuffle();
            }
        }

        // Show the shuffle state image
        updateShuffleIndicator(shuffleMode);

        // Make the setting persistent
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The key is PLAYLIST_MODE, the name getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast if necessary
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Gets the stored repeat mode.
     *
     * @return The current repeat mode, which will default to the current mode
     * used by the current playlist or AudioService or otherwise finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Enum valueOf never returns null and throws IllegalArgumentException for a name that
        // matches no constant, so the fallback chain below runs only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        // Get it from the playlist or service
        if (repeatMode == null)
        {
            // Without preferences the playlist's mode comes first, then the service's, then OFF.
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gets the stored shuffle mode.
     *
     * @return The current shuffle mode, which will default to the current mode
     * used by the current playlist or AudioService or otherwise finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final
        // fallback.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Get it from the playlist or service
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and the playback state of the playlist to the activity preferences.
     */
    private void savePlaybackState()
    {
        // Without a layout manager nothing is saved, including the player state.
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example with an empty list or one very tall
            // row, and is saved as 0 so scrollToPosition gets a valid start.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The player state is stored by enum name next to the current track index.
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // Commit the edits
                    editor.commit();
                }
            }
        }
    }

    /**
     * The menu is inflated from one resource and then trimmed: Share and Refresh are removed when
     * not wanted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If there is no share option, remove it.
        if (showShareAction)
        {
            // A kept share item is always shown in the action bar with the share icon.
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
        } else
            menu.removeItem(R.id.share);

        // The Refresh action is only needed if the playlist is expandable.  Keep the item, and
        // start its progress if that was requested before the menu existed.
        if (needRefreshAction)
        {
            // Refresh is kept for expandable lists, and a spin requested before the menu existed
            // starts now that the item can be found.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpin();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass may add its own items, and its result decides whether the menu is shown.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set shuffle and repeat modes in the menu
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null)
        {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item, so the submenu always shows
                // one checked choice.
                int shuffleResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = subMenu.findItem(shuffleResId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null)
        {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null)
            {
                // Handle the various repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed in the switch, checks the "off" item.
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                mi = subMenu.findItem(repeatResId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId = item.getItemId();
        // Items not handled here go to the superclass at the end.
        boolean handled = false;
        switch (itemId)
        {
            case R.id.refresh:
            {
                // Save the list position and expand the playlist again
                savePlaybackState();
                // The list position is saved first so the reloaded list can scroll back to it.
                expandPlaylist();

                // Log an event
                String eventName = getEventName();
                String eventLabel = getString(R.string.Audio39483_activity_title);
                // Two events are logged for one refresh, one labelled with this activity's name
                // and one without a label.
                Analytics.trackEvent("Audio", "Refresh", "Audio39483");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // These cases leave handled false, so after changing the mode the item also goes to
            // the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist; with none, the item is passed on to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stopping goes through the service's own stop action; the item counts as handled even
            // with no service.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.goto_current_track:
                // Shows the no_current_track message each time this item is chosen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                // The message is built from the service first, then from the playlist's current
                // item, then from the label.
                String message = "";

                // Use the now playing text and the address of the current track, if there is one
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title; for example, a now
                    // playing text "Song A" becomes listening_to with "Song A".
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, currentTitle);

                    // Append the address of the current item
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only remote items add their address, separated from the title by a space.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    message = buildShareText(currentPlaylist.getCurrentItem());

                // Use the label if there is no message
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            AudioLabels.getLabel(this, labelIndex));

                // Set up the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                // A plain text ACTION_SEND lets the user pick any app that accepts shared text.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        // Returns true for handled items and the superclass result otherwise.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Determines if the audio service is playing the currently set playlist.
     *
     * @return true if there is a current playlist and it is the one of the service.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Only identity of the lists is compared, so this is true also while the service is paused
        // or stopped on this list.
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override // PlaylistAdapter.TrackClickListener
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // The item id of each entry is the track index, and the group id tells
        // onContextItemSelected which action was chosen: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex))
        {
            AudioItem item = currentPlaylist.getItem(trackIndex);
            if (item != null)
            {
                // Track Info is offered only when the item exists; a missing item gives a generic
                // header.
                menu.setHeaderTitle(item.title);

                // Show Track Info item
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone item, only on devices with a phone
            if (ringtoneEnabled && hasPhone())
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);

            // Create and show the set notification sound option
            if (notificationSoundEnabled)
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);

            // Create and show the set alarm sound option
            if (alarmSoundEnabled)
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);

            // Now for the share option, if enabled
            if (shareEnabled)
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the selected menu item
        int trackIndex = item.getItemId();
        // An id of -1 cannot be a track index, so the item goes to the superclass.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int itemGroup = item.getGroupId();
        String eventLabel;
        String eventName;
        Intent shareIntent = null;
        // The group id selects the action, and the item id gives the track.
        switch (itemGroup)
        {
            case 6: // Track info
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        // Storing the item before showDialog(3) matters: onPrepareDialog for the
                        // progress dialog reads trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1: // Ringtone
            {
                // Two approvals are needed in order: first permission to write system settings,
                // then storage permission. For example, with settings not writable,
                // requestWriteSettings(1, i) opens the system screen, onActivityResult then calls
                // requestWriteStorage(1, i), and a grant ends in setAsSound(i, TYPE_RINGTONE).
                if (ringtoneEnabled)
                {
                    // Writing the settings may need the user's approval first
                    if (canWriteSettings())
                        requestWriteStorage(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                }
                break;
            }

            case 2: // Notification sound
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestWriteStorage(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                }
                break;
            }

            case 3: // Alarm sound
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestWriteStorage(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                }
                break;
            }

            case 4: // Share
            {
                // With sharing disabled the item does nothing.
                if (shareEnabled)
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Determine the intent message to send
                            String message = buildShareText(audioItem);

                            // Use the label if there is no message
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this, labelIndex));

                            // Set up the intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // The share activity is started only when an intent was built; the error paths
                    // show a toast instead.
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }

            // Downloads are refused for null, non-downloadable and live stream items without any
            // message.
            case 11: // Download and play
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    // Only remote tracks that are not live streams are downloaded
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Create a pending intent that plays the track after the download
                        int requestCode = IdGenerator.next();
                        // The play intent names the track, the playlist id and the manager prefix,
                        // so the service can play the downloaded track even if this activity is
                        // gone by then.
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        // This explicit PLAY intent uses player type 0, as onClick does.
                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
                        // The manager prefix is passed to the service together with the playlist
                        // id.
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39483_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);

                        // Add the intent that loads the playlist
                        Intent loadIntent = Audio39483_PlaylistManager.createLoadIntent(this,
                                "Audio39483_playlist.json");
                        // A second pending intent that loads the saved playlist file travels
                        // inside the play intent; each pending intent gets its own request code
                        // from IdGenerator so neither replaces the other.
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        // Pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        // Start the download
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by intent with AUTOPLAY true and the pending
                            // play intent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            // Log the event
                            eventName = getEventName();
                            eventLabel = getString(R.string.Audio39483_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39483");
                        } else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case 12: // Download without playing
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    // Download without playing applies the same downloadable and non-live checks,
                    // and falls back to an intent with AUTOPLAY false when the cache service is
                    // not bound.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.downloadUrl(audioItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: // Cancel download
            {
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // for it.
                if (currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            case 14: // Play
            {
                // Plays the chosen track and logs a play event, the same as a tap on the row.
                playTrack(trackIndex);

                // Log the event
                eventName = getEventName();
                eventLabel = getString(R.string.Audio39483_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39483");
                break;
            }

            case 15: // Play
            {
                playTrack(trackIndex);

                // Log the event
                eventName = getEventName();
                eventLabel = getString(R.string.Audio39483_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39483");
                break;
            }

            case 16:
                // If the service is playing this track of the current playlist, then pause it
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                {
                    // Pausing acts only when this row is the current track of the list the service
                    // is playing; other rows are ignored.
                    if (currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }

                break;

            case 17:
                // If the service is playing this track of the current playlist, then stop it
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                {
                    // Stopping acts under the same rule as pausing: the service must be playing
                    // this list and the row must be its current track.
                    if (currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }

                break;

            case 18:
                // Move the track back to its start
                if (audioService != null && currentPlaylist != null)
                {
                    // The current playing track is sought back to 0 and its saved cache progress
                    // reset; any other track only gets its saved progress reset, which needs the
                    // cache service. changed decides whether the list is redrawn.
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 19: // Delete the cached file
                // Deleting uses the bound cache service when available, otherwise a DELETE intent
                // carrying the item's address.
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(audioItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when a guard prevented any
        // action.
        return true;
    }

    /**
     * Requests the permission to write external storage if needed, and sets the track
     * as the sound of the requested type once it is granted.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param trackIndex  Index of the track in the current playlist.
     */
    private void requestWriteStorage(int requestCode, int trackIndex)
    {
        // The request and track are stored first because the asynchronous permission result only
        // carries the request code.
        pendingRequest = requestCode;
        pendingTrack = trackIndex;
        // Without storage permission, the rationale dialog is shown when the system says so;
        // otherwise the system request appears directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest (1, 2 or 3) is used as the permission
                                        // request code, which is how onRequestPermissionsResult
                                        // knows which sound type to set.
                                        ActivityCompat.requestPermissions(Audio39483.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or any other button clears the pending request
                                        // so a later result cannot act on it.
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;

                                    default:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog counts as a refusal.
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        });
            else
            {
                // No explanation needed, just request for approval
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // With permission already granted the sound is set at once; an unknown request
                // code does nothing, and the pending fields are cleared either way.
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
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One listener serves both buttons, and the which argument tells them apart; cancel by back or
     * outside touch goes to the second listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener listener1)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(listener1);
        builder.create().show();
    }

    /**
     * Called when the user has responded to a permission request.
     *
     * @param requestCode The request code passed in
     *        {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *        which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *        or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 match those passed to requestPermissions; other codes belong to the
        // superclass.
        switch (requestCode)
        {
            case 1:
                // An empty result array counts as a denial; for example, code 2 with a grant sets
                // pendingTrack as the notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after any result, granted or not, and also for codes passed
        // to the superclass.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // As in requestWriteStorage, the pending fields carry the request across the trip to the
        // system settings screen.
        pendingRequest = requestCode;
        pendingTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The settings screen is opened for this package with request code
                                // 50, which onActivityResult checks for.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;

                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API level 23 there is no per-app write settings grant, so writing is assumed
        // allowed; from 23 the system is asked.
        if (Build.VERSION.SDK_INT >= 23)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Shows track information in a dialog, posted to the UI thread.
     *
     * @param audioItem Audio item containing the title and description
     * @param metadata  Optional stream metadata that is shown in the dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // Clearing the task and item first means a cancel of the progress dialog no longer finds a
        // running task.
        trackInfoTask = null;
        trackInfoItem = null;

        // Building and showing the dialog is posted to the handler because the metadata callback
        // may run off the UI thread.
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove the progress dialog
                    removeDialog(3);

                    // The title depends on whether stream metadata is available
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        // No metadata, or the shared empty metadata, shows just the item title and
                        // hides the stream section.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        String newLine = System.getProperty("line.separator");
                        String stream = metadata.getSongTitle();
                        // getSongTitle must not return null here. With an empty stream title,
                        // only the item title is shown. For example, item "Psalm 23" with stream
                        // title "Now" gives "Psalm 23", a blank line, then "Now".
                        if (stream.length() > 0)
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // A non-zero status shows the online text; the other four lines list
                        // listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Track info showing
                    trackInfoScrollY = 0;
                    // Setting the flag before showDialog(2) is required, since onPrepareDialog
                    // returns early while it is false.
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(2);

                    // Analytics
                    if (isNewHtml(audioItem.uri))
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
    }

    /**
     * Determines if the address differs from the last one without valid track info.
     *
     * @param html The address to check
     * @return true if the address is non-null and different from the last bad one
     */
    private boolean isNewHtml(String html)
    {
        // For example, if lastBadHtml holds address A, isNewHtml(A) is false and isNewHtml(B) is
        // true; a null address is never new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * runs before every show. Id 2 is the track info view, id 3 the progress dialog that starts
     * the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // Track info
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the alert dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Closing the dialog by OK or cancel clears the flag, so a later
                                // recreation does not bring it back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Getting track info
            {
                // An indeterminate progress dialog is shown while the metadata task runs.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Stop the background task and remove the dialog when it is cancelled
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and removes the dialog so the next request
                        // builds a fresh one; if the task already finished, there is nothing to
                        // stop.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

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

        // Id 2 fills the info view from the fields; id 3 starts the fetch that will later show id
        // 2.
        if (id == 2)
        {
            // Nothing is filled unless the track info flag is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // Title view is required
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null)
            {
                // An empty title shows the track_has_no_title text instead of a blank line.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    view.setText(getString(R.string.track_has_no_title));
                else
                    view.setText(trackInfoTitle);
            }

            // Artist info is visible only if it has text
            View textView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section has a heading, a divider and a text view that are shown or
            // hidden together, depending on whether the text is non-empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textTextView != null)
                {
                    textTextView.setText(trackInfoArtist);
                    textTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textTextView != null)
                    textTextView.setVisibility(View.GONE);
            }

            // Album info is visible only if it has text
            textView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textTextView != null)
                {
                    textTextView.setText(trackInfoAlbum);
                    textTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textTextView != null)
                    textTextView.setVisibility(View.GONE);
            }

            // Year info is visible only if it has text
            textView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textTextView != null)
                {
                    textTextView.setText(trackInfoYear);
                    textTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textTextView != null)
                    textTextView.setVisibility(View.GONE);
            }

            // Shoutcast metadata is visible only if it has text
            textView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textTextView != null)
                {
                    textTextView.setText(trackInfoShoutcast);
                    textTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textTextView != null)
                    textTextView.setVisibility(View.GONE);
            }

            // Description is visible only if it has text
            textView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textTextView != null)
                {
                    textTextView.setText(trackInfoDescription);
                    textTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // earlier would be limited by the old content height.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else
            {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textTextView != null)
                    textTextView.setVisibility(View.GONE);
            }
        }

        // Start the task that gets the track info for the selected item
        else if (id == 3)
        {
            // A local copy of the item is used because the field is cleared by showTrackInfo and
            // by the callbacks.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams get stream metadata from the network; other items have their file
                // tags read.
                if (item.type.isLiveStream())
                {
                    // Look up the stream metadata, unless this address had none before
                    if (isNewHtml(item.uri))
                    {
                        // An address already known to give no metadata skips the network and shows
                        // the basic info at once.
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(StreamMetadata metadata)
                            {
                                // Remember the address so it is not looked up again
                                if (metadata == null || metadata == StreamMetadata.empty())
                                    lastBadHtml = item.uri;
                                // The callback records failures in lastBadHtml before handing the
                                // result to showTrackInfo, which posts the dialog to the UI
                                // thread.
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        // The stream address is the only parameter; the task reports back through
                        // the listener.
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The address did not have any info - do not try again
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Read the metadata of the local file or asset
                trackInfoItem = item;
                // The callback receives the file's tags and hands them to the UI thread, where the
                // progress dialog is removed and the info dialog shown.
                MetadataCallback metadataListener = new MetadataCallback()
                {
                    @Override
                    public final void onMetadata(TrackMetadata m)
                    {
                        // The tag values are copied into finals so the posted runnable can use
                        // them after the callback returns.
                        final String title = m.title, album = m.album, artist = m.artist, year = m.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                // An empty tag title falls back to the item title; for example, no
                                // tag and item title "Track 1" shows "Track 1".
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                // Assets are read through a file descriptor, other files through their address
                if (item.isAsset())
                {
                    // Assets are read through a file descriptor, since they have no file path of
                    // their own.
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;

                    // Find the folder containing the asset
                    try
                    {
                        // The asset path is prefixed with the playlist folder when one is set; for
                        // example, folder "audio" and file "a.mp3" open "audio/a.mp3".
                        String fullAssetFilepath = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fullAssetFilepath
                                : fullAssetFilepath;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException io)
                    {
                        io.printStackTrace();

                        // On failure the dialog still appears, showing only the title and
                        // description.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Show the info that does not need the file
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        return;
                    }
                }
                // Other items are read by their address through a file metadata task that uses the
                // same callback.
                FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch; the progress dialog is removed and an
            // error toast shown.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio39483.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Analytics
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override // Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 returns from the write settings screen; its result code is not reliable, so the
        // grant is checked directly.
        if (requestCode == 50)
        {
            // The grant may have been approval or denial - so check
            if (canWriteSettings())
            {
                // Process the pending settings request
                if (pendingRequest != -1 && pendingTrack != -1)
                    requestWriteStorage(pendingRequest, pendingTrack);
            } else
            {
                // Denied grant to modify system settings
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        // Process the superclass request
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Determines if the device has a phone.
     * @return true if there is no telephony manager or the phone type is not NONE.
     */
    private boolean hasPhone()
    {
        boolean status;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone.
        status = tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
        return status;
    }

    /**
     * Starts the service that sets the track as a ringtone, notification or alarm sound.
     *
     * @param trackIndex Use the track with this index.
     * @param soundType  Specifies the ringtone type (alarm, notification, or ringtone).
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        String message;

        // External storage must be mounted; otherwise the message names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null)
            {
                // An index outside the list gives a null item and the selection error message.
                AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    // Live streams can never be set as a sound, and a ringtone needs a phone; both
                    // give a message instead of starting the service.
                    if (audioItem.type.isLiveStream())
                        message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                    else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    else
                    {
                        // The service receives the whole item, the playlist folder and the
                        // RingtoneManager type, and reports back through the RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        // A null message means no toast, since the service reports its own result.
                        message = null;
                    }
                } else
                    message = getString(R.string.error_could_not_get_selected_item);
            } else
                message = getString(R.string.error_no_playlist);
        } else
            message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));

        // Show the message, if any
        if (message != null)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Get the sound type name given its integer value.
     *
     * @param soundType Sound type integer - must be RINGTONE, NOTIFICATION or ALARM.
     * @throws IllegalArgumentException for any other type.
     */
    private String getSoundTypeName(int soundType)
    {
        // The three RingtoneManager type constants map to their names; any other value throws.
        String soundTypeName;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, adds the address for
     * remote items, and wraps the text in the listening_to string. For example, title "Track 1",
     * album "A" and artist "B" give "Track 1 (A, B)"; a remote item then gets a space and its
     * address.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // A part counts as present only when it is non-null and non-empty.
                boolean haveAlbum = album != null && album.length() > 0 ? true : false;
                boolean haveArtist = artist != null && artist.length() > 0 ? true : false;
                boolean haveYear = year != null && year.length() > 0 ? true : false;
                // Parentheses are added only when at least one part is present, so a bare title
                // stays unchanged.
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                            title += ", " + artist;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveYear)
                        title += year;
                    title += ")";
                }

                // Append the address if it can be shared
                if (audioItem.isRemote())
                {
                    // A space separates the address from any title text.
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                text = title;
            } else
            {
                // Without a title, use the address
                String link = audioItem.uri;
                // Without a title the address alone is used, and with neither the text stays
                // empty.
                if (link != null && link.length() > 0)
                    text = audioItem.uri;
            }
        }

        // The result is always wrapped by listening_to, so callers never get an empty string from
        // here even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    @Override // View.OnClickListener
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            // Play hands the current list to the service and resumes at the list's current index,
            // or 0 without a list; startPosition 0 is set before the intent is sent.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = currentPlaylist == null ? 0 : currentPlaylist.getCurrentIndex();
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log the play event
                    String eventName = getEventName();
                    String eventLabel = getString(R.string.Audio39483_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39483");
                }
            } else if (viewId == R.id.pause)
            {
                // Pause and stop go through the service's own actions and do nothing without a
                // bound service.
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.prev)
            {
                // Go to the previous track in the playlist if it is playing
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (currentPlaylist != null)
                {
                    // When the service is not playing this list, only the list's current index
                    // moves and the rows are redrawn; nothing starts playing.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next)
            {
                // Go to the next track in the playlist if it is playing
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (currentPlaylist != null)
                {
                    // MANUAL marks the advance as a user action, which the playlist may treat
                    // differently from an automatic advance.
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
                // state in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            } else if (viewId == R.id.indicator_repeat)
            {
                String message;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any
                // other mode leaves everything unchanged.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }
                setRepeatMode(repeatMode, message);
            }
        }
    }

    /**
     * Shows the refresh progress, or remembers to show it once the menu item exists.
     */
    private void startRefreshSpin()
    {
        // Expanding the action view shows the refresh progress; without the item yet, the request
        // waits for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Stops the refresh progress.
     */
    private void stopRefreshSpin()
    {
        // Also clears a waiting request, so a menu created later does not start spinning.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the state of the
     * audio service.
     */
    private void refreshPlayerUi()
    {
        // Update the progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // All player UI updates depend on the seek bar; without it in the layout nothing here
        // changes.
        if (seekBar != null)
        {
            // The bar is live only while the service holds this activity's list; otherwise all
            // controls are reset to the no track state.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                int currentPosition = 0, timeScale = 0;

                // Is there a track?
                if (audioService.hasTrack())
                {
                    // The duration becomes the seek bar maximum, so progress values are positions
                    // in the same unit as getPosition.
                    timeScale = audioService.getDuration();
                    seekBar.setMax(timeScale);

                    // Set the title from the service if it is not known yet
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    currentPosition = audioService.getPosition();

                    // -1 means no position is known and shows as 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    timeScale = audioService.getDuration();
                    // A duration of -1 shows 0:00, and while playing, progressRunnable starts
                    // polling every 1000 ms.
                    if (timeScale != -1)
                        setTotalTime(TimeFormatter.format(timeScale));
                    else
                        setTotalTime("0:00");

                    // Poll the progress while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                    seekBar.setProgress(0);

                // Set the seekbar listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // A new listener is set each time the UI is refreshed, replacing the previous
                    // one.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; programmatic setProgress calls from the polling
                        // runnable also trigger this callback but are filtered out by fromUser.
                        if (fromUser && audioService != null)
                        {
                            // The service must be playing the current playlist
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    /** Not used */
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    /** Not used */
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Set the proper button image state
                setPlayButtonsVisible(audioService.isPlaying());
            } else // No service or the service is playing another playlist
            {
                // Set seek to 0 and disable it
                seekBar.setEnabled(false);
                // The buttons, times and title are all reset, so a service playing another list
                // leaves no stale state visible here.
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);

                // Update play time text views
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Update the now playing text view
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking the current time and refresh the list
                resetBlink();
                // The rows are redrawn so no row keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts the playlist manager service that loads the playlist from its file, if the
     * file is not older than maxAgeMillis.
     */
    private void loadPlaylistFromFile(long maxAgeMillis)
    {
        // The manager reads the saved file only if it is newer than maxAgeMillis, and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an expansion.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.LOAD",
                null, this, Audio39483_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39483_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts the playlist manager service that saves the current playlist in a file.
     */
    private void savePlaylistFile()
    {
        // The save result comes back as PLAYLIST_SAVED to the manager receiver.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.action.SAVE",
                null, this, Audio39483_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39483_playlist.json");
        // The list is passed through the manager's static setter and must be set before the
        // service starts.
        Audio39483_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Shows the play or the pause button depending on the state of the audio service
     * and playlist.
     *
     * @param playerActive Set to true if playing.
     */
    private void setPlayButtonsVisible(boolean playerActive)
    {
        // The pause button shows only when playing and the service holds this list; for example,
        // the service playing another list shows the play button here.
        boolean isPlaying = playerActive && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Update the shuffle indicator to reflect the playback shuffle mode.
     *
     * @param shuffleMode Current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive color.
        ImageButton shuffleIncdicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIncdicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIncdicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIncdicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle on keeps the current drawable and only switches to the active color.
                case SHUFFLE:
                    shuffleIncdicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIncdicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIncdicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the repeat indicator.
     *
     * @param repeatMode indicates the current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // The repeat icon changes shape for ONE_TRACK, and the color shows whether repeat is on.
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a toast, re-using the same toast object.
     *
     * @param message The message to show.  If null or empty, nothing is shown.
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            // Create the toast if necessary
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            // One toast object is reused, so a new message replaces the text of one still on
            // screen.
            if (toast != null)
            {
                // Set the toast text
                toast.setText(message);

                // Show it
                toast.show();
            }
        }
    }

    /**
     * Sets the total time to the text view.
     *
     * @param timeString time to set.
     */
    private void setTotalTime(String timeString)
    {
        // The view is looked up on first use and cached; without it in the layout the text is
        // dropped.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Sets the current time to the text view.
     *
     * @param timeString time to set.
     */
    private void setCurrentTime(String timeString)
    {
        // Same lazy lookup as setTotalTime; resetBlink and the blink runnable use this cached view
        // too.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Sets the status text and shows it in the track title view.
     *
     * @param trackTitle the track title to set.
     */
    private void setTrackTitle(String trackTitle)
    {
        // The text is stored before the view lookup so the saved state and later comparisons see
        // it even without a view.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Stops blinking and makes the current time visible.
     */
    private void resetBlink()
    {
        // Blinking is stopped only once the current time view has been found, and the view is left
        // visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Determines if the cached file with the specified name exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // The name is turned into a path by the cache service and checked on disk; a null or empty
        // name counts as missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the playlist to the audio service, keeping the track it is playing
     * as the current one of the playlist.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Hands the new list to the service while keeping the track it is playing as the list's
        // current one.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service already holds a list equal to currentPlaylist, no index search
                // is needed.
                if (!servicePlaylist.isEqualTo((Object) currentPlaylist))
                {
                    // A service playing a different list keeps it, and this method returns without
                    // touching the service.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // Find the track of the service in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if its item is the one the service
                    // is playing; otherwise the track is searched in the new list, first by item,
                    // then by address.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    // The current index is set only when isValidIndex accepts the found index.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // Sync the player and playlist states
                playlist.playerState = audioService.getState();
            }
            // With no service list this runs directly, so a fresh service receives the list with
            // start position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType()
    {
        // The type string "Audio" is handed to the base class.
        return "Audio";
    }

    /**
     * The empty override keeps the base class implementation from running when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A runnable task that updates the track time progress.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Runs every 1000 ms while playing and stops rescheduling itself when the service no
        // longer plays or the seek bar is gone.
        @Override
        public final void run()
        {
            // The audio service must still be around
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Set the play time on the progress bar, time view
                    int progress = audioService.getPosition();
                    // A known position updates the bar and time text; -1 shows 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Keep going as long as it is playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Service Connection
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service, which is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the player controls
            refreshPlayerUi();

            // Start blinking if paused
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                // A service paused on this list starts the blink of the current time at once.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // An empty or missing service list receives this activity's list; if the service
            // already holds the same list, its object replaces currentPlaylist so both share one
            // index and state.
            if (currentPlaylist != null && audioService != null)
            {
                // If the service has no playlist, give it the current one.  If it has the
                // same playlist, use the one of the service.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0)
                {
                    playlist = currentPlaylist;
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.isSamePlaylist(playlist))
                {
                    // The adapter is switched to the service's list object so row markers follow
                    // the service.
                    currentPlaylist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Play a pending auto-play track
                if (autoPlayTrack >= 0)
                {
                    // As in updateAdapter, a pending auto-play runs here only when the service is
                    // stopped or paused on another list.
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    // Both auto-play flags are cleared here, so a later updateAdapter does not
                    // start playback a second time.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst)
                {
                    // Unlike updateAdapter, this branch plays track 0 without checking the service
                    // state.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Set the repeat and shuffle indicators
            updateShuffleIndicator(getShuffleMode());
            // Indicators are updated after binding because the fallback mode lookups may consult
            // the service.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service Connection for the cache
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // On connect the cache service merges "audio_cache.dat" and is given
            // "Audio39483_cache.dat" as its current file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39483_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The metadata loader is dropped when the cache service disconnects.
            metadataLoader = null;
        }
    };

    // Blink Timer runnable task
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the current time between visible and invisible, which shows a paused
            // state.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Broadcast receiver used to update the user interface components to
     * reflect the state of the current audio playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every event is ignored unless the service plays this activity's list, so another list
         * playing elsewhere never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore events when the service is playing another playlist
            if (!isCurrentPlaylistPlaying())
                return;

            // Process the message
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as an enum name and is turned back into a PlaybackState with
                // valueOf.
                String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                int playerType = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackSate = AudioService.PlaybackState.valueOf(state);
                switch (playbackSate)
                {
                    // Preparing shows the pause button early and resets the time to 0:00 before
                    // playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            // Set the now playing text
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);

                        // Stop blinking and reset the play time
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again if onStop cleared it.
                    case Stopped:
                        // Retrieve the seek bar if it was lost, say, during rotation.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Set timer to 0:00
                        setCurrentTime("0:00");

                        // Finally set play/pause button image
                        setPlayButtonsVisible(false);

                        // Make sure the current time resets to visible
                        resetBlink();

                        // Clear the status text unless it is the no track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        setPlayButtonsVisible(false);

                        // Start blinking
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Playing refreshes the whole bar, which also restarts progress polling.
                    case Playing:
                        // Set to playing again
                        refreshPlayerUi();
                        setPlayButtonsVisible(true);

                        // Stop blinking
                        resetBlink();
                        break;

                    default:
                        break;
                }

                // Update the icons in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after each state change.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the Seek Bar and play time
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Show the now playing text, but not while stopped
                String broadcastText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a real title is replaced by an
                // empty string.
                if (broadcastText == null || broadcastText.length() == 0)
                    broadcastText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService
                        .PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        broadcastText = "";
                }
                setTrackTitle(broadcastText);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action))
            {
                // Show the error as the track title
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Playlist manager receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Process the message
            String action = intent.getAction();
            // isPlaying is computed before currentPlaylist is replaced, so it compares the service
            // list with the old list.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Give the service the loaded list only if it has no list or the current one
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Get the modes from the preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static field, and the stored modes
                // override the ones saved in the file.
                Playlist playlist = Audio39483_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is updated, so a pending auto-play
                    // in updateAdapter sees the service's list.
                    syncServicePlaylist(currentPlaylist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylistFile();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    // After a load the whole control bar is refreshed, and a service paused on
                    // this list starts the blinking time.
                    refreshPlayerUi();

                    // Blink the current time if paused
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old file leads to an expansion, which shows the refresh spinner
                // until its result arrives.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Give the service the expanded list only if it has no list or the current one
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Get the modes from the preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio39483_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    // An expansion updates the adapter and indicators like a load, then stops the
                    // spinner whether or not a list arrived.
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh progress
                stopRefreshSpin();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39483.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status travels as an enum name; only ERROR_EXPANDING changes the UI, by
                    // stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sound type set receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone results are received and no action is taken.
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Index of the track to play once list and service are ready; -1 when nothing is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the cache states of the playlist items in the background.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * The activity whose list and services the task reads and updates; it must be set before
         * the task runs.
         */
        Audio39483 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean comes from doInBackground; the rows are redrawn only if something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Brings cache states in line with the files on disk and with what the service is playing,
         * item by item, checking for cancellation on each step.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The current item is the service's only when it plays this list; otherwise an
                    // empty item is used for the comparison.
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items unknown to the cache service skip the cache checks and only
                            // get the playing state below.
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached item whose file is gone or whose cache is disabled is
                                // marked not saved; a DOWNLOADED item not yet marked is saved if
                                // its file exists, otherwise reset to NONE.
                                if (cacheItem.cached)
                                {
                                    // The downloaded file must still exist
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setSaved(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // A QUEUED item is downloaded when auto-download is on and the
                                // item is downloadable and not live; a PLAYING or STREAMING item
                                // that is not the service's current track is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadUrl(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; for a stopped service the item is skipped and changed
                            // is not set for it.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the saved file checks run; no playing state is
                    // touched.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // A cached item whose file still exists is left alone and does
                                    // not mark a change.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setSaved(uri, false);
                                } else
                                {
                                    // Non-cached items other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setSaved(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed for the untyped AsyncTask and read back in onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Cancellation needs no cleanup here; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}
