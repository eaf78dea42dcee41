/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService.
 * When the track resource arrays are expandable, Radio59259_PlaylistManager loads, expands and
 * saves the playlist as Radio59259_playlist.json; otherwise the list is built directly from those
 * arrays. onCreate obtains the playlist, onStart binds the service and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters. onServiceConnected and the
 * PlaylistManager broadcasts either hand the activity's Playlist object to the service or adopt
 * the service's, so in the matching cases both refer to one instance. Ringtone actions pass
 * through write-settings and storage permission prompts, and track details go through progress
 * dialog 3, a background metadata task and then dialog 2.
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
 * View clicks on the transport buttons arrive in onClick, and row clicks arrive in onTrackClick.
 * The activity passes itself to the PlaylistAdapter constructor three times, so the adapter can
 * reach all of these callbacks.
 */
public class Radio59259 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.TrackClickListener  {
    private static boolean controlsEnabled = true;
    /**
     * A static field, so a single helper is shared by every instance of this activity, including
     * instances recreated after a configuration change. isAdEnabled consults it.
     */
    private static AndromoActivity.ActivityHelper navigationHelper =
            new AndromoActivity.ActivityHelper();
    /**
     * Set by applyThemeColors and used as the background of the music_controls strip. It is not
     * updated when the status bar colour is the 0xffffffff sentinel.
     */
    private int controlsBackgroundColor;
    /**
     * Holds the last text given to setNowPlayingText, even when no title view exists. It is saved
     * in the instance state and compared with the no_track string before the title is blanked on a
     * stop.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * action checks it for null first, because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound and audioCacheService are set by cacheServiceConnection. Wherever
     * audioCacheService is null, the context actions fall back to starting AudioCacheService with
     * DOWNLOAD or DELETE intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The background cache reconciliation task. onStop cancels it and drops the reference, so a
     * stopped activity has no task touching its playlist.
     */
    private PlaylistLoadTask playlistLoadTask;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays. They are filled before showDialog(2) and
     * saved in the instance state, so the dialog can be rebuilt with the same content after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched while progress dialog 3 is up. onPrepareDialog
     * reads it to start the fetch, and a non-null value in the saved state makes onCreate treat
     * the track info as still in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata fetch. It is cleared when the fetch completes, and it is cancelled from
     * onDestroy and from the progress dialog's cancel listener.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last live stream whose metadata fetch returned null. isNewTrackInfo
     * compares against it, so that stream is not fetched again, and the analytics label depends on
     * it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by Radio59259_PlaylistManager. It decides
     * between the asynchronous load/expand/save path through Radio59259_playlist.json and the
     * synchronous static build in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no intent track index is waiting, refreshPlaylistView and onServiceConnected
     * start track 0. It is cleared once that attempt has been made.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over its non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefreshAction holds. Its action view is
     * expanded to show refresh progress and collapsed to hide it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays the request, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set only for expandable
     * playlists, because only they can be re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. It is set before showDialog(2) and reset by
     * the dialog's OK button or cancel, and onCreate uses it to choose maxAge 0 for the reload.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list displays. It can be replaced by the service's instance in
     * onServiceConnected, or by the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private MetadataLoader trackInfoDialog;
    /**
     * The control views are looked up lazily on first use. onStop clears trackTitleView and
     * seekBar, so they are fetched again, and a cleared title view also makes updatePlayerUi
     * rewrite the now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to AudioLabels.getLabel to build the fallback share text when no track text is
     * available. It starts at -1 and is not reassigned here.
     */
    int lastContextGroup = -1;
    /**
     * These two fields carry the context action (groups 1 to 3) and the row position across the
     * asynchronous permission prompts and the settings screen. -1 means nothing is pending, and
     * every exit path of the permission flow resets both.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one already
     * showing instead of queuing another.
     */
    private Toast toast = null;
    /**
     * These are the defaults until applyColorTheme runs. applyColorTheme keeps the toolbarColor
     * default when the theme has no toolbar_theme attribute.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * These flags stop onStart from issuing a second bindService while one is connected or still
     * pending. onStop resets both after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * With these initial values, onCreateTrackContextMenu adds the share item but not the
     * ringtone, notification or alarm items. onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showOptionsShare = true;
    /**
     * Flipped on every blinker tick to alternate the visibility of the current time view.
     */
    private boolean statusBlinkOn = false;
    /**
     * Read from the AutoPlayTrack extra only on a fresh launch. -1 means no request, and the index
     * is reset to -1 after the first attempt made with both the playlist and the service
     * available.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Delegates the ad switch to the shared static helper.
     */
    @Override
    protected final boolean isAdEnabled() {
        return navigationHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio59259_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty and does not call super, so whatever AndromoActivity does on this hint is
     * skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Wires the controls and the list, and restores the dialog and menu flags from the bundle. It
     * then chooses how to get the playlist: an expandable playlist is requested from
     * Radio59259_PlaylistManager and arrives later by broadcast, while a static one is built here
     * from the resource arrays. Nothing starts playback here, because the service is not bound
     * until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Radio59259_activity_title);
        // Replaces the generic controls stub with the radio layout. setInflatedId(NO_ID) lets the
        // inflated root keep the id from its own layout instead of taking the stub's id.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if ( vs != null ) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if ( v == null ) {
                vs.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not already cached, and it gets the listener only
        // if the layout has it. A layout without one of the buttons therefore works without it.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // notifyDataSetChanged redraws rows without remeasuring the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when dialog 2 was open or a metadata fetch was in progress before
        // recreation. The expandable path then passes a maxAge of 0 instead of one day.
        boolean autoStartTrackInfo = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo = autoStartTrackInfo = savedInstanceState.getBoolean(
                                                "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable(
                                                 "GettingTrackInfo");
            // A saved item means progress dialog 3 was up when the activity was destroyed. The
            // flag marks that case even if ShowingTrackInfo was false.
            if ( gettingTrackInfoItem != null ) {
                autoStartTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                                               "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once, so the controls show the previous now-playing text
            // before the service reconnects and sends fresh broadcasts.
            if ( statusText != null ) {
                setNowPlayingText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                                                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                                               "NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean(
                                                "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only when there is no saved state. A rotation therefore
        // does not start the requested track again.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion already running in the manager is left alone, and the activity waits
        // for its broadcast. The expandable flags are recomputed only on a fresh start, because
        // otherwise they came from the bundle.
        if ( !Radio59259_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio59259_track_types,
                    R.array.Radio59259_track_files);

            if ( playlistIsExpandable ) {
                needRefreshAction = true;
                // 86400000 ms is one day. That age is passed for a normal start, and 0 when the
                // track info dialog or its fetch is being restored.
                long maxAge = ! showingTrackInfo && ! autoStartTrackInfo ? 86400000L : 0L;
                loadPlaylistFromFile(maxAge);
            } else {
                // This is a static playlist
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio59259/radio_playlist_342287_214224_59259";
                // addTracks reads the four parallel resource arrays (files, titles, descriptions,
                // types). The builder fields set below take effect only when build() is called.
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                 R.array.Radio59259_track_files,
                                 R.array.Radio59259_track_titles,
                                 R.array.Radio59259_track_descriptions,
                                 R.array.Radio59259_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = currentPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // Attaches the adapter. audioService is still null during onCreate, so autoplay
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio59259_track_types,
                        R.array.Radio59259_track_files);
            }

            // If the manager is expanding, the spinner is requested now. Because the options menu
            // may not exist yet, updateRefreshIcon may only set startProgressWhenReady for
            // onCreateOptionsMenu to act on.
            if ( Radio59259_PlaylistManager.isExpanding(this) ) {
                // If the playlist is expanding then show the progress
                // indicator.
                updateRefreshIcon();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bottomBanner =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same banner loading is repeated in reloadAds.
        AdManager.loadAd(this, bottomBanner);

        // Initialize display orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // The 0xffffffff sentinel makes applyColorTheme derive the tint from the theme's
        // toolbar_theme attribute.
        applyColorTheme(0xffffffff);
    }

    /**
     * Picks the tint for the control icons and labels. The sentinel 0xffffffff means the colour
     * comes from the toolbar_theme attribute through ThemeUtils, and any other value is used as
     * given. If the sentinel arrives and the theme has no toolbar_theme, toolbarColor keeps its
     * previous value, which is initially 0xdfffffff.
     */
    private void applyColorTheme(int themeColor) {
        if ( themeColor == 0xffffffff ) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                                R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                int textColor = ThemeUtils.getThemeColor(this,
                                  toolbarTheme);
                toolbarColor = ThemeUtils.getTextColor(textColor);
            }
        } else {
            toolbarColor = themeColor;
        }

        // toolbarTextColor starts as the tint and is replaced by a secondary colour when a toolbar
        // theme exists. It is computed here but is not applied to any view in this method.
        toolbarTextColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                                R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            int textColor = ThemeUtils.getThemeColor(this,
                                toolbarTheme);
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(textColor, toolbarColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if ( iv != null ) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with toolbarColor. Each
            // of the five views is tinted only if the current layout contains it.
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if ( iv != null ) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if ( tv != null ) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if ( tv != null ) {
            tv.setTextColor(toolbarColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if ( iv != null ) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A base-class hook that receives the theme colours. The status bar colour becomes the
     * background of the controls strip unless it is the 0xffffffff sentinel. The toolbar colour is
     * passed on to applyColorTheme, where the same sentinel means theme-derived.
     */
    @Override
    protected final void applyThemeColors(int statusBarColor,
                                      int toolbarColor) {

        if ( statusBarColor != 0xffffffff ) {
            controlsBackgroundColor = statusBarColor;
            LinearLayout ll = (LinearLayout) findViewById(
                    R.id.music_controls);
            if ( ll != null ) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColorTheme(toolbarColor);
    }

    /**
     * Lower-cases "Radio" and appends a suffix, so the result is "radio_event".
     */
    private static String defaultEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each step is guarded by a flag or a null check, so repeated onStart calls without onStop do
     * not bind twice or register a receiver twice. onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between calling bindService and receiving
        // onServiceConnected, during which serviceBound is still false.
        if ( !serviceBound && !bindRequested) {
            bindRequested = true;

            // The binding intent carries the START action and player type 3. BIND_AUTO_CREATE
            // creates the service if it is not running, and the connection arrives later in
            // playerServiceConnection.
            Intent serviceIntent = new Intent(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playerServiceConnection,
                    Context.BIND_AUTO_CREATE);

        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // the same in-process manager reach them. The audio receiver handles the five playback
        // actions listed.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the RINGTONE_SET and ERROR results of SetRingtoneService, which
        // setAsRingtone starts.
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // PlaylistManagerReceiver receives the replies to LOAD, EXPAND and SAVE requests. A load
        // that finishes while the activity is stopped is not received, and onRestart re-checks the
        // manager status to make up for it.
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually does nothing on the first start, because audioService stays null until the bind
        // completes. onServiceConnected repeats the call.
        updatePlayerUi();
    }

    /**
     * For expandable playlists, consults the manager status after a stop. EXPANDED triggers a new
     * expansion, SAVED reloads the file with a one-day maximum age, and any other status leaves
     * the playlist untouched.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistIsExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Radio59259_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                requestPlaylistExpand();
            } else if ( status == PlaylistStatus.SAVED ) {
                long maxAge = 86400000L;
                loadPlaylistFromFile(maxAge);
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
     * Persists the list position and the player state while the activity can still be restored to
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfiguration = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout bottomBanner =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, bottomBanner);
    }

    /**
     * Saves an expandable playlist, unless the manager is already saving or expanding. It then
     * cancels background work, unbinds and unregisters, so a stopped activity receives no
     * broadcasts and holds no binding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistIsExpandable &&
             ! Radio59259_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistToFile();
        }

        // cancel(true) may interrupt the task's thread. Clearing the reference means onStart does
        // not see a stale task.
        if ( playlistLoadTask != null ) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

        // Unbinding happens only if the connection completed. Both flags are reset, so the next
        // onStart binds again.
        if ( serviceBound ) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these forces fresh lookups. The null title view also makes the next
        // updatePlayerUi rewrite the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and drops any pending request, because the result
        // broadcast cannot arrive while the receivers are unregistered.
        hideRefreshIcon();
    }

    /**
     * Cancels any metadata fetch and drops the item and service references before the activity is
     * destroyed. The blinker is stopped so it no longer toggles the time view.
     */
    @Override
    protected void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        statusBlinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that this instance is being recreated through a configuration change. onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes exactly the keys that onCreate reads back. The scroll offset is stored only while
     * dialog 2 is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if ( gettingTrackInfoItem != null ) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                                             gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live ScrollView because trackInfoScrollY is only updated
        // here and in the code that opens the dialog.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(
                                      R.id.scrollview);
            if ( scrollView != null ) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Radio59259_PlaylistManager to expand the playlist from the four resource arrays and to
     * save the result as Radio59259_playlist.json. A playlist carrying the path and modes, with no
     * tracks added here, is stored through the static setCurrentPlaylist before the service
     * starts. PlaylistManagerReceiver later handles PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, and hides the spinner shown below.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Radio59259_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);
        expander.path = "Radio59259/radio_playlist_342287_214224_59259";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is held statically, so it must be set before startService
        // for the service to find it when it handles the intent.
        Radio59259_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio59259_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio59259_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio59259_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio59259_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Radio59259_playlist.json");

        // The expansion result is saved to the file by the manager, so PLAYLIST_EXPANDED is not
        // followed by a save from this activity.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        updateRefreshIcon();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved row. When both the playlist and the service exist, it makes one pending
     * autoplay attempt.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null ) {
            return;
        }

        // Passing the activity three times gives the adapter its context and both click listener
        // interfaces. The row layout is specific to this screen.
        if ( recyclerView.getAdapter() == null ) {
            PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist,
                                            R.layout.audio_list_row_radio59259);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                                      recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the saved list index
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if ( settings != null ) {
            // listIndex is written by savePlaylistState in onPause. A never-saved preference gives
            // 0, which is the top of the list.
            int listIndex = settings.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The intent's track index takes priority over autoPlayPending. In both cases playback
        // starts only if the service is stopped, or paused on a different playlist, so a track the
        // user paused on this playlist is not restarted.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrackIndex >= 0 ) {
                boolean isSamePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                // Only start playback if the service is stopped, or paused
                // on another playlist.
                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !isSamePlaylist ) ) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is consumed even when the service state prevents playback, so later
                // refreshes do not replay it.
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request there is nothing to do. The early return leaves
                // autoPlayPending false.
                if ( !autoPlayPending ) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !isSamePlaylist ) ) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if ( index < 0 ) {
            return;
        }

        playTrackAt(index);

        defaultEventName();
        getString(R.string.Radio59259_activity_title);
        Analytics.trackEvent("Radio", "Play", "Radio59259");
    }


    // Start playback of the item at the given position.
    private void playTrackAt(int position) {
        // Moves the playlist cursor first, so the service receives a playlist that already points
        // at the track, and then sends the play action with TRACK_INDEX. If the service reference
        // exists but the binding is gone, it rebinds with the same intent and returns.
        // onServiceConnected then updates the UI.
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent to the service when there is no adapter or no item at the position; only
        // the cursor changes.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position):
                    null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi rewrite the now-playing text for
            // the new track.
            trackTitleView = null;
            if ( !serviceBound ) {
                bindRequested = true;
                bindService(intent, playerServiceConnection,
                            Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * When the service connects, the activity takes the service reference, refreshes the UI and
     * resumes blinking for a paused session of this playlist. It then reconciles playlists and
     * performs at most one autoplay.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                                              IBinder binder) {
            // The service instance is read from the ServiceBinder's serviceRef. This cast works
            // only because AudioService runs in this process and returns that binder type.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            currentTimeVisible();
            updatePlayerUi();

            // Reconnecting to a paused session of this playlist restarts the blinking time display
            // that onStop left stopped.
            if ( audioService != null && isPlayingPlaylist() &&
                 audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this playlist, adopt its copy,
                // otherwise hand ours to the service.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // If the service holds a non-empty playlist matching ours, its object is
                    // adopted, keeping its current index and state. A different non-empty playlist
                    // in the service is left untouched, and ours is not handed over.
                    if ( playlist.isSamePlaylist(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(cacheStateEnabled());
                        cacheStateEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(cacheStateEnabled());
                }
                cacheStateEnabled();
                // The same state check as in refreshPlaylistView applies. The index path returns
                // right away, so it is never combined with the track-0 autoplay below.
                if ( autoPlayTrackIndex >= 0 ) {
                    if ( audioService.isStopped() ||
                         ( audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()) ) ) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Unlike the index path, this starts track 0 whatever state the service is in.
                if ( autoPlayPending ) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(
                                                 ComponentName className) {
            // Only the bound flag is cleared, so playTrackAt will rebind on its next call.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is given "audio_cache.dat" to merge and delete, and then
     * "Radio59259_cache.dat" as its current file, in that order. Disconnection clears the bound
     * flag and the dialog reference.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                                              IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio59259_cache.dat");
            cacheStateEnabled();
        }

        @Override
        public final void onServiceDisconnected(
                                                 ComponentName className) {
            cacheServiceBound = false;
            trackInfoDialog = null;
            cacheStateEnabled();
        }
    };

    /**
     * Uses a fixed preferences name instead of getPreferences. REPEAT_MODE and PLAYLIST_MODE
     * therefore live in a file that is not tied to this activity class, unlike listIndex and
     * playerState.
     */
    private SharedPreferences getPrefs() {
                    return getSharedPreferences(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
                            Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, and persists the enum name, for
     * example "ONE_TRACK", under REPEAT_MODE with a synchronous commit. A null or empty msg, as
     * the menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String msg) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                String strMode = mode.name();

                editor.putString("REPEAT_MODE", strMode);
                editor.commit();
            }
        }

        if ( msg != null && msg.length() > 0 ) {
            showToast(msg);
        }
    }

    /**
     * Shuffle is set directly on the service's playlist object rather than through a service
     * setter. When the service has adopted the activity's playlist, both assignments change the
     * same object.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                String strMode = mode.name();

                editor.putString("PLAYLIST_MODE", strMode);
                editor.commit();
            }
        }

        if ( msg != null && msg.length() > 0 ) {
            showToast(msg);
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in the
     * activity's own preferences. refreshPlaylistView scrolls back to that row.
     */
    private void savePlaylistState() {

        // Save the current list index in the app settings file.
        if ( layoutManager == null ) {
            return;
        }

        // This is the first completely visible row, not the first partly visible one. A
        // half-scrolled top row is therefore skipped, and the restored position starts at a whole
        // row.
        int firstPosition = layoutManager.
                            findFirstCompletelyVisibleItemPosition();

        // NO_POSITION (-1) occurs when no row is fully visible, for example when the list is empty
        // or a row is taller than the screen. Storing 0 then keeps scrollToPosition valid.
        if ( firstPosition == RecyclerView.NO_POSITION ) {
            firstPosition = 0;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {        
                editor.putInt("listIndex", firstPosition);

                // Save the current playlist state.
                if ( playlist != null ) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Inflates the radio options menu, pins or removes the share item, and keeps the refresh item
     * only for expandable playlists. The base class finishes the menu through createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showOptionsShare true, as initialised, share is always shown in the action bar with
        // the black share icon.
        if ( showOptionsShare ) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( shareMenuItem != null ) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner request made before the menu existed (startProgressWhenReady) is replayed now
        // that refreshMenuItem can be expanded.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                updateRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items so the base class does not process them too. The repeat items
     * count as handled only when a playlist exists. The shuffle items leave handled false, so
     * after changing the mode they still reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch ( item.getItemId() ) {
        case R.id.repeat_mode_all:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;
            break;
        case R.id.refresh:
            // Saves the list position before asking for a new expansion, because the expanded
            // playlist replaces the adapter contents and refreshPlaylistView scrolls back to the
            // stored row.
            savePlaylistState();
            requestPlaylistExpand();

            defaultEventName();
            getString(R.string.Radio59259_activity_title);
            Analytics.trackEvent("Radio", "Refresh", "Radio59259");

            Analytics.trackEvent("Radio",
                "Refresh", null);

            handled = true;
            break;
        case R.id.share:
            // Prefers the service's now-playing text, unless it is empty or the no_track
            // placeholder, and appends the URI of a remote item. With no service track it uses
            // buildShareText on the list's current item. For example, text "Song A" with a remote
            // item gives the listening_to string for "Song A", followed by a space and the item
            // URI.
            String sendText = "";
            if ( audioService != null && audioService.hasTrack() ) {
                String npt = audioService.getNowPlayingText();
                if ( npt != null && npt.length() > 0 &&
                     !npt.equals(getString(R.string.no_track)) ) {
                    sendText = getString(R.string.listening_to,
                                         npt);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ( audioItem != null && audioItem.isRemote() ) {
                    if ( sendText.length() > 0 ) {
                        sendText += " ";
                    }
                    sendText += audioItem.uri;
                }
            } else if ( playlist != null &&
                        playlist.getCurrentIndex() != RecyclerView.NO_POSITION ) {
                AudioItem audioItem = playlist.getCurrentItem();
                sendText = buildShareText(audioItem);
            }

            // Falls back to the label for lastContextGroup when neither source produced text.
            if ( sendText.length() == 0 ) {
                sendText = getString(R.string.listening_to,
                        AudioLabels.getLabel(this, lastContextGroup));
            }

            // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, sendText);
            startActivity(share);

            handled = true;
            break;
        default:
            break;
        }

        // Unhandled items and repeat items without a playlist go to the base class.
        return handled ? true: super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this one,
     * judged by isSamePlaylist. It gates the broadcast handling, the prev/next routing and the
     * play/pause button state.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the row menu only for valid positions. The group id encodes the action (6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share), and the item id carries the row position,
     * which onContextItemSelected reads back from getItemId.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio, in addition to the flag.
            if ( showRingtoneMenu ) {
                if ( isPhoneCapable() ) {
                    menu.add(1, position, 0,
                             R.string.audio_context_menu_ringtone);
                }
            }
            if ( showNotificationMenu ) {
                menu.add(2, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if ( showAlarmMenu ) {
                menu.add(3, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if ( showShareMenu ) {
                menu.add(4, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the action from the group id and the row position from the item id. Every recognised
     * group returns true even when its flag or null guard prevents any action. Unknown groups, and
     * items whose id is -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if ( position != -1 ) {
            int groupId = item.getGroupId();

            switch ( groupId ) {
            case 1: // ringtone
                if ( showRingtoneMenu ) {
                    // The ringtone chain is WRITE_SETTINGS first, through the system settings
                    // screen when it is missing, then the storage permission, and only then
                    // setAsRingtone. Groups 2 and 3 follow the same order.
                    if ( canWriteSettings() ) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if ( showNotificationMenu ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if ( showAlarmMenu ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if ( showShareMenu ) {
                    Intent share = null;

                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            String sendText = buildShareText(audioItem);

                            if ( sendText.length() == 0 ) {
                                sendText = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this, lastContextGroup));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, sendText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( share != null ) {
                        startActivity(share);
                    }
                }
                break;
            case 6: // Track Info
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that id reads it to choose and start the metadata fetch.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // play single track
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null && audioItem.isDownloadable() &&
                         ! audioItem.type.isLiveStream() ) {
                        // Plays a single downloadable, non-live track once it is downloaded. A
                        // PLAY intent for AudioService is wrapped in a PendingIntent and passed to
                        // the cache, which gets it either directly or through a DOWNLOAD intent
                        // with AUTOPLAY set.
                        int id = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null,
                                                this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 3);
                        if ( currentPlaylist != null ) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio59259_PlaylistManager.getActionPrefix());
                        if ( trackTitle != null && ! trackTitle.isEmpty() ) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE",
                                    trackTitle);
                        }
                        // A second PendingIntent wraps the manager's load intent for the playlist
                        // file and rides inside the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio59259_PlaylistManager.createLoadIntent(this,
                                "Radio59259_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0));
                        // Request codes come from IdGenerator. With flags 0, a PendingIntent
                        // matching an earlier one would reuse that one's extras, and the distinct
                        // codes keep each new intent separate.
                        PendingIntent pendingResult = PendingIntent.getService(this,
                            id,
                                playIntent, 0);

                        if ( pendingResult == null ) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly. Otherwise the same download
                        // request goes as a DOWNLOAD intent with AUTOPLAY true and the pending
                        // play intent.
                        if ( audioCacheService != null ) {
                            audioCacheService.download(audioItem.uri, false, true, pendingResult);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                    pendingResult);
                            startService(cacheIntent);
                        }

                        defaultEventName();
                        getString(R.string.Radio59259_activity_title);
                        Analytics.trackEvent("Radio", "Play", "Radio59259");
                    }
                }

                break;
            case 12: // queue single track
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null && audioItem.isDownloadable() &&
                         ! audioItem.type.isLiveStream() ) {
                        // Queues the download without autoplay, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if ( audioCacheService != null ) {
                            audioCacheService.downloadUrl(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            case 13: // stop single track
                // Cancelling needs the bound cache service; without it, the action returns true
                // and does nothing.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case 14: // play now
                {
                    playTrackAt(position);

                    defaultEventName();
                    getString(R.string.Radio59259_activity_title);
                    Analytics.trackEvent("Radio", "Play", "Radio59259");
                }
                break;
            case 15: // play
                {
                    playTrackAt(position);

                    defaultEventName();
                    getString(R.string.Radio59259_activity_title);
                    Analytics.trackEvent("Radio", "Play", "Radio59259");
                }
                break;
            case 16: // pause
                if ( audioService != null && playlist != null ) {
                    // Pause and stop act only when the row is the service's current track in the
                    // same playlist. A menu opened on another row does not touch playback.
                    boolean isCurrentTrack = playlist.isSamePlaylist(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if ( isCurrentTrack ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if ( audioService != null && playlist != null ) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if ( isCurrentTrack ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // re-download
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // The current track is also rewound with seekTo(0). Other tracks only get
                    // their cache progress reset, and then only when the cache service is bound.
                    if ( isCurrentTrack ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something was reset, so the cache state shown on
                    // the rows updates.
                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                {
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                                // Deletes the cached copy, directly or through a DELETE intent
                                // when the cache service is not bound.
                                if ( audioCacheService != null ) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(intent);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Records the action and position, then either acts at once when storage permission is held,
     * shows a rationale dialog, or requests the permission directly. The request code is the group
     * id (1, 2 or 3), which onRequestPermissionsResult maps back to the ringtone type.
     */
    private void requestStoragePermission(int groupId, int position) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = position;
        if ( ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // The positive button requests the permission using pendingPermissionGroup, which
                // still holds groupId at that point. The negative button and cancelling both clear
                // the pending fields, and no request is made.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                                int which) {
                            switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Radio59259.this,
                                     new String[]{
                                         android.Manifest.permission.
                                         WRITE_EXTERNAL_STORAGE},
                                     pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }}, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }});
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
                // result of the request is done in onRequestPermissionResult()
            }
        } else {
            // We already have permission to write
            switch ( groupId ) {
            case 1:
                setAsRingtone(position,
                              RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position,
                              RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position,
                              RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // The pending fields are cleared because the action has already run and no
            // asynchronous result follows.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener okBtnListener,
                                      DialogInterface.OnCancelListener cancelListener) {
                // The same listener serves both buttons and tells them apart by which. The cancel
                // listener covers the back key and touches outside the dialog.
                new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, okBtnListener)
                    .setNegativeButton(android.R.string.cancel, okBtnListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * The request code equals the group id, so codes 1 to 3 call setAsRingtone with the stored
     * position when the first result is granted. The pending fields are cleared afterwards
     * whatever the outcome, including for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch ( requestCode ) {
        case 1: {
            if ( grantResults.length > 0  &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsRingtone(pendingPermissionItem,
                              RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if ( grantResults.length > 0  &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsRingtone(pendingPermissionItem,
                              RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if ( grantResults.length > 0  &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsRingtone(pendingPermissionItem,
                              RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                                             grantResults);
            break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need for the permission, then opens the system write-settings screen for this
     * package with request code 50. The pending fields survive until onActivityResult re-checks
     * the permission and continues to the storage step.
     */
    private void requestSettingsPermission(int groupId, int position) {

        pendingPermissionGroup = groupId;
        pendingPermissionItem = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                                            int which) {

                    switch ( which ) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        // Request code 50 is the value onActivityResult checks to resume the
                        // chain.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }}, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }});
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M), so earlier versions report true and
     * skip the settings screen.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Handles the result of a live-stream metadata fetch. The fetch references are cleared at
     * once, so cancelling the progress dialog no longer reaches a finished task. The dialog swap
     * and the field updates run inside the posted runnable.
     */
    private void showTrackInfo( final AudioItem item, final StreamMetadata md) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Posted so that the "Getting track info..." dialog can be removed
        // outside of onPrepareDialog().
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Null metadata, or the instance returned by StreamMetadata.empty(), shows
                    // only the item title, and the stream section stays hidden because its text is
                    // empty.
                    if ( md == null || md == StreamMetadata.empty() ) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // On Android the line separator is "\n". A title "Station" with song
                        // "Track" therefore becomes "Station\n\nTrack", so the song sits one blank
                        // line below the station name.
                        String eol = System.getProperty("line.separator");
                        if ( md.getSongTitle().length() > 0 ) {
                            trackInfoTitle = item.title + eol + eol +
                                md.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online string. The block then lists
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        trackInfoShoutcast =
                            getString(md.status != 0 ?
                                R.string.metadata_status_online:
                                R.string.metadata_status_offline) + eol +
                            getString(
                                R.string.metadata_current_listeners,
                                md.currentListeners, md.uniqueListeners) + eol +
                            getString(
                                R.string.metadata_peak_listeners,
                                md.peakListeners) + eol +
                            getString(
                                R.string.metadata_max_listeners,
                                md.maxListeners) + eol +
                            getString(
                                R.string.metadata_bitrate,
                                md.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A failed fetch has already stored the item's URI in lastBadHtml before this
                    // runs, so it is reported as "Invalid 7.html". A null URI is also reported as
                    // invalid.
                    if ( isNewTrackInfo(item.uri) ) {
                        Analytics.trackEvent("Radio", "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Radio",
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Null URLs count as not new, so a stream without a URI is never fetched.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track details view, and id 3 is the
     * indeterminate "getting track info" progress. showDialog creates each one once and calls
     * onPrepareDialog on every show, while removeDialog(3) makes id 3 be built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch ( id ) {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            // Inflate the view to be the content of the Dialog
            trackInfoView = factory.inflate(
                R.layout.audio_track_info, null);
            // Both the OK button and cancelling only clear showingTrackInfo. The dialog object
            // stays managed and is refilled by onPrepareDialog the next time it is shown.
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                                            int whichButton) {
                    showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                    }
                })
                .create();

            break;
        case 3:
            ProgressDialog gettingInfoDialog = new ProgressDialog(this);
            dialog = gettingInfoDialog;
            gettingInfoDialog.setMessage(getString(
                R.string.getting_track_info));
            gettingInfoDialog.setIndeterminate(true);
            gettingInfoDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the fetch and forgets the item,
                            // so no details dialog follows. removeDialog(3) makes the next request
                            // build a fresh progress dialog.
                            if ( trackInfoTask != null ) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }});

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For id 2, fills the details view from the trackInfo fields. For id 3, starts the right
     * metadata fetch for gettingTrackInfoItem. The fetch is started here rather than in
     * onCreateDialog because a managed dialog is created only once but prepared on every show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if ( id == 2 ) {
            // Each of the five sections follows the same pattern. With non-empty text the heading,
            // divider line and text are shown; otherwise all three are hidden, so an empty artist,
            // for example, leaves no blank heading.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( tv != null ) {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(
                            getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album and year are set only by the file and asset metadata paths. The
                // live-stream path sets them to empty strings, so those sections are hidden for
                // streams.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(android.view.View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(android.view.View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(android.view.View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(android.view.View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(android.view.View.VISIBLE);

                        // The scroll restore is posted so it runs after the dialog is laid out.
                        // Before layout the ScrollView has no content height, and scrollTo would
                        // stay at 0.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( view != null ) {
                        view.setVisibility(android.view.View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(android.view.View.GONE);
                    }
                }
            }
        } else if ( id == 3 ) {
            // Chooses the fetch. A live stream not known to be bad uses MetadataFetchTask, and a
            // known-bad stream is shown at once with empty metadata. An asset uses AssetInfoTask
            // on a descriptor opened from the app's assets, and any other item uses
            // FileMetadataTask on its URI.
            final AudioItem item = gettingTrackInfoItem;
            if ( item != null ) {
                if ( item.type.isLiveStream() ) {
                    if ( isNewTrackInfo(item.uri) ) {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(
                                StreamMetadata streamMetadata) {
                                // A null result marks the stream URI as bad before the dialog is
                                // shown. That makes the analytics label "Invalid" and lets later
                                // requests skip the network.
                                if ( streamMetadata == null ) { lastBadHtml = item.uri; }
                                showTrackInfo(item, streamMetadata);
                            }};

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Skipping the fetch still goes through showTrackInfo, so the progress
                        // dialog is removed and the details dialog opens with only the title.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    MetadataCallback callback =
                        new MetadataCallback() {
                            @Override
                            public final void onMetadata(
                                TrackMetadata fileMetadata) {
                                // The file metadata callback clears the fetch state and removes
                                // the progress dialog itself. The results fill artist, album and
                                // year, and the stream section is hidden.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoAlbum = fileMetadata.album;
                                trackInfoArtist = fileMetadata.artist;
                                trackInfoYear = fileMetadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }};

                        if ( item.isAsset() ) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String src = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder "audio" and item "a.mp3" the asset path is
                                // "audio/a.mp3". With a null or empty folder, or no playlist, it
                                // is just "a.mp3".
                                String targetUri =
                                        folder != null && !"".equals(folder) ? folder + "/" + src : src;
                                // openFd throws IOException when the asset is missing or
                                // compressed in the package. The catch block below handles that
                                // case.
                                AssetFileDescriptor afd =
                                                    getAssets().openFd(targetUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened, the details dialog still
                                // appears with only the title and description. The swap is posted
                                // because this code runs inside onPrepareDialog.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if ( handler != null ) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                          task.execute(new String[]{item.uri});
                        }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // the next loop pass and the state is cleared. The analytics event records the
                // failure.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showingTrackInfo = false;
                            gettingTrackInfoItem = null;
                        }
                    });
                }

                Analytics.trackEvent("Radio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now granted and
     * an action is pending, the chain moves on to the storage permission; otherwise the pending
     * action is dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionGroup != -1 && pendingPermissionItem != -1 ) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * A device with no TelephonyManager counts as phone-capable. Only a reported phone type of 0
     * makes this false.
     */
    private boolean isPhoneCapable() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)
                            getSystemService(Context.TELEPHONY_SERVICE);

        if ( telephonyManager != null ) {
            int phoneType = telephonyManager.getPhoneType();
            // TelephonyManager.PHONE_TYPE_NONE
            if ( phoneType == 0 ) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and, for ringtones only, that the device has a phone. It
     * then hands the item, the playlist folder and the ringtone type to SetRingtoneService. Each
     * failed check shows its own toast.
     */
    private void setAsRingtone ( int position, int type ) {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position): null;
                if ( item != null ) {
                    // If the item is a broadcast stream, disallow it.
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony can still take notification and alarm sounds;
                    // only TYPE_RINGTONE is refused there.
                    if ( !isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is sent along with the item, so the service can resolve
                        // relative asset paths the same way the asset metadata path does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Callers in this activity pass only
     * those constants, so the exception marks an unexpected type.
     */
    private String getTypeLabel(int type) {
        switch ( type ) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "Title (Album, Artist, Year)", leaving out empty parts and adding the URI for remote
     * items, then wraps the result in the listening_to string. For example, title "Hymn" with no
     * album, artist "Choir" and year "1990" gives "Hymn (Choir, 1990)". An item without a title
     * contributes only its URI.
     */
    private String buildShareText(AudioItem item) {
        String shareUri = "";
        if ( item != null ) {
            String name = item.title;
            if ( name != null && name.length() > 0 ) {
                // AudioItem has a title
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Metadata format is "Title (*Album, *Artist, *Year)"
                if ( hasAlbum || hasArtist || hasYear ) {
                    name += " (";
                    if ( hasAlbum ) {
                        name += album;
                        if ( hasArtist ) {
                            name += ", " + artist;
                        }
                        if ( hasYear ) {
                            name += ", " + year;
                        }
                    } else if ( hasArtist ) {
                        name += artist;
                        if ( hasYear ) {
                            name += ", " + year;
                        }
                    } else if ( hasYear ) {
                        name += year;
                    }

                    name += ")";
                }
                // Without any metadata the name stays the bare title, with no empty parentheses.
                shareUri = name;

                if ( item.isRemote() ) {
                    if ( shareUri.length() > 0 ) {
                        shareUri += " ";
                    }
                    shareUri += item.uri;
                }
            } else {
                // AudioItem has no title, use URI if there is one
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    shareUri = item.uri;
                }
            }
        }
        // The result is always the formatted listening_to string, even when shareUri stayed empty.
        return getString(R.string.listening_to,
                shareUri);
    }

    /**
     * Handles the control strip. Play, pause and stop go to the service. Prev and next go to the
     * service only when it is playing this playlist; otherwise they just move the local cursor and
     * redraw the rows. The shuffle and repeat indicators cycle their modes with a confirming
     * toast.
     */
    @Override
    public void onClick(View v) {
        if ( v == null ) {
            return;
        }

        final int id = v.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 3);
                startService(intent);

                defaultEventName();
                getString(R.string.Radio59259_activity_title);
                Analytics.trackEvent("Radio", "Play", "Radio59259");
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
        } else if ( id == R.id.prev ) {
            // When the service is on another playlist or absent, prev moves only the activity's
            // cursor. Playback is unaffected until the user presses play.
            if ( isPlayingPlaylist() ) {
                startService(new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass()));
            } else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if ( id == R.id.next ) {
            if ( isPlayingPlaylist() ) {
                startService(new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass()));
            } else {
                if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Toggles between the two shuffle modes. setShuffleMode persists the choice and shows
            // the toast.
            Playlist.ShuffleMode mode = currentPlaylistMode();
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if ( id == R.id.indicator_repeat ) {
            switch ( Playlist.RepeatMode.OFF ) {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * the request is remembered, and onCreateOptionsMenu calls this again.
     */
    private void updateRefreshIcon() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if one is shown, and always drops any remembered request.
     */
    private void hideRefreshIcon() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the controls only while the bound service is playing this playlist. It rewrites the
     * title only when the title view was dropped, shows the formatted position or "0:00" for -1 or
     * no track, and starts progressUpdater one second later while playing.
     */
    private void updatePlayerUi() {
        if ( audioService != null && isPlayingPlaylist() ) {
            if ( audioService.hasTrack() ) {
                if ( trackTitleView == null ) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }

                // Update Current Time field
                int pos = audioService.getPosition();
                if ( pos != -1 ) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Continue updating current time if playing.
                if ( audioService.isPlaying() && currentTimeView != null ) {
                    // Posting on currentTimeView ties the updates to that view. If updatePlayerUi
                    // runs more than once while playing, each call posts its own updater.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends a LOAD request for Radio59259_playlist.json with a maximum age in milliseconds.
     * PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
     * expansion.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.action.LOAD",
                        null, this,
                        Radio59259_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Radio59259_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static slot and then requests the
     * SAVE. The order matters because the service reads that slot when it handles the intent.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.action.SAVE",
                null, this, Radio59259_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Radio59259_playlist.json");
        Radio59259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows exactly one of play and pause. The pause button appears only when the service is
     * playing this playlist, so play stays visible while another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaying2 = isPlaying && isPlayingPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( playButton != null ) {
            if ( isPlaying2 ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( pauseButton != null ) {
            if ( isPlaying2 ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored. The shared Toast is created lazily with an empty text
     * and reused afterwards.
     */
    private void showToast(String str) {
        if ( str != null && str.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Caches the time view on first use. The blinker and progressUpdater use the same field.
     */
    private void setCurrentTimeText(String time) {
        if ( currentTimeView == null ) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the text before touching the view, so the status survives in onSaveInstanceState even
     * when the layout has no title view.
     */
    private void setNowPlayingText(String text) {
        statusText = text;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for that name exists.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the audio service's playlist in line with the given one, keeping
    // the position of the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service's playlist equals the
        // activity's playlist field, the index is left alone. If it is a different playlist
        // altogether, the method returns without handing anything over. Otherwise it finds the
        // service's current track in newPlaylist, copies the service state and gives newPlaylist
        // to the service.
        if ( audioService != null && newPlaylist != null ) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if ( audioServicePlaylist != null ) {
                Playlist.checkState();
                if ( !audioServicePlaylist.isEqualTo(playlist) ) {
                    if ( !audioServicePlaylist.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    int pos = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is still the service's
                    // current item. If not, the item is looked up in newPlaylist first by identity
                    // and then by URI. For example, an index of 4 whose item moved to 2 yields 2.
                    if ( pos == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(pos), audioService.getCurrentItem()) ) {
                        AudioItem curSong = audioService.getCurrentItem();
                        if ( curSong != null ) {
                            pos = newPlaylist.indexOf(curSong);
                            if ( pos == -1 ) {
                                pos = newPlaylist.indexOfUri(curSong.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index not found in newPlaylist (-1) leaves newPlaylist's own current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex(pos) ) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Copies the service's playback state, so savePlaylistState writes the actual
                // state for the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stopping the blinker can leave the time view hidden mid-blink, so it is made visible again
     * here.
     */
    private void stopBlinking() {
        if ( statusBlinker != null && currentTimeView != null ) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when the service reports Paused for this playlist. The blinking time display marks
     * the pause.
     */
    private void startBlinking() {
        if ( statusBlinker != null ) {
            statusBlinker.start();
        }
    }

    /**
     * Also looks up the seek bar, which makes progressUpdater take its seek-bar branch on later
     * ticks.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private static boolean seekBarVisible() {
        return false;
    }

    private static boolean currentTimeVisible() {
        return true;
    }

    private static boolean trackTitleVisible() {
        return true;
    }

    private static boolean cacheStateEnabled() {
        return false;
    }

    /**
     * Updates the position every 1000 ms while the service is playing and stops rescheduling
     * itself once it is not. With a seek bar it updates both the bar and the time and posts on the
     * bar; otherwise it updates only the time text and posts on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    // A position of -1 from the service is shown as "0:00". Any other value is
                    // formatted with TimeFormatter.
                    int pos = audioService.getPosition();
                    if ( pos != -1 ) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                currentTimeVisible();
                int pos = audioService.getPosition();
                if ( pos != -1 ) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if ( audioService.isPlaying() ) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Written in onCreate from the default display's rotation. It stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Ignores every broadcast unless the bound service is playing this playlist. Playback of
     * another playlist therefore never changes these controls. After any state change the rows are
     * redrawn, so the row highlighting follows playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if ( !isPlayingPlaylist() ) {
                return;
            }

            if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(broadcast) ) {
                String stateStr = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch ( state ) {
                // While the service prepares, the button shows pause, the title takes the
                // service's text, and the progress resets to zero.
                case Preparing:
                    if ( audioService != null ) {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    break;
                // Playing refreshes the title, time and buttons, and restarts the time updater
                // through updatePlayerUi.
                case Playing:
                    seekBarVisible();
                    currentTimeVisible();
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();

                    break;
                // On stop the progress resets, and the title is blanked unless it already shows
                // the no_track placeholder.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if ( statusText != null &&
                         ! statusText.equals(getString(R.string.no_track)) ) {
                        setNowPlayingText("");
                    }

                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(broadcast) ) {
                // The service reports a new position. The seek bar moves only if it was looked up,
                // and the time text is updated in both cases.
                if ( seekBar != null ) {
                    int seekPos = intent.getIntExtra(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    currentTimeVisible();
                    int seekPos = intent.getIntExtra(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast) ) {
                trackTitleVisible();
                String nowPlaying = intent.getStringExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. While the service is
                // stopped, real text is replaced by an empty string, unless the title already
                // shows the placeholder.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.no_track);
                } else if ( audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.
                            Stopped ) {
                    if ( statusText != null &&
                         ! statusText.equals(getString(R.string.no_track)) ) {
                        nowPlaying = "";
                    }
                }
                setNowPlayingText(nowPlaying);
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(broadcast) ) {
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(broadcast) ) {
                // Playback errors are shown in the title area. A broadcast without a message
                // changes nothing.
                String errorMsg = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if ( errorMsg != null ) {
                    setNowPlayingText(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcast = intent.getAction();

            if ( "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(broadcast) ) {
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(broadcast) ) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the current playback
     * state. It dereferences activity immediately, so that field must be set before execute. The
     * Boolean result tells onPostExecute whether any record changed and the rows must be redrawn.
     */
    final class PlaylistLoadTask extends AsyncTask {
        Radio59259 activity;

        @Override
        protected final void onPostExecute(Object wrapped) {
            boolean changed = Boolean.valueOf((Boolean)wrapped);
            if ( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            // Nothing is reconciled without a bound cache service, and the result is then false.
            if ( activity.playlist != null && activity.audioCacheService != null ) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadUITabEnabled = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item, so isSameAs matches no row.
                    AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem():
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // The isCancelled check lets onStop's cancel end the loop between items.
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }
                        String path = item.uri;
                        boolean itemPlayingNow = item.isSameAs(playingItem);

                        // A record marked cached but without its file, or with caching disabled,
                        // is unmarked. A DOWNLOADED record becomes saved if its file exists and
                        // caching is enabled, and is reset to NONE otherwise. For example, with
                        // caching disabled a cached record is unmarked and the result becomes
                        // true.
                        if ( activity.audioCacheService.containsItem(path) ) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getCacheItem(path);
                            if ( cacheItem.cached ) {
                                boolean optionallyCached = cachingEnabled &&
                                    activity.cacheFileExists(cacheItem.fileName);
                                if ( !optionallyCached ) {
                                    activity.audioCacheService.setSaved(path, false);
                                    playlistChanged = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean optionallyCached = cachingEnabled &&
                                    activity.cacheFileExists(cacheItem.fileName);
                                if ( optionallyCached ) {
                                    activity.audioCacheService.setSaved(path, true);
                                } else {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // With auto-download enabled, QUEUED records of downloadable non-live
                            // items are re-queued. PLAYING or STREAMING records of any item that
                            // is not playing now are set to STOPPED.
                            if ( downloadUITabEnabled &&
                                 cacheItemState == CacheItem.CacheState.QUEUED ) {
                                if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    activity.audioCacheService.downloadUrl(item.uri);
                                }
                            } else if ( ( cacheItemState == CacheItem.CacheState.PLAYING ||
                                          cacheItemState == CacheItem.CacheState.STREAMING ) &&
                                        ( !isSamePlaylist || !itemPlayingNow ) ) {
                                activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The playing item's record gets STREAMING, PLAYING or PAUSED. When the
                        // service is neither playing nor paused the record is left as it is, and
                        // the item does not count as a change.
                        if ( isSamePlaylist && itemPlayingNow ) {
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if ( !activity.audioService.isPaused() ) {
                                    continue;
                                }
                                activity.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                            }
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the cache-file reconciliation runs, and
                    // playback states are left untouched.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }

                        String path = item.uri;

                        if ( activity.audioCacheService.containsItem(path) ) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getCacheItem(path);
                            if ( cacheItem.cached ) {
                                if ( cachingEnabled && activity.cacheFileExists(cacheItem.fileName) ) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(path, false);
                            } else {
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                    continue;
                                }
                                if ( cachingEnabled && activity.cacheFileExists(cacheItem.fileName) ) {
                                    activity.audioCacheService.setSaved(path, true);
                                } else {
                                    activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(playlistChanged);
        }
    }

    /**
     * Applies the manager's replies. A loaded or expanded playlist is adopted with repeat OFF and
     * the current shuffle mode, synced with the service and shown. A missing file triggers an
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();

            if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(broadcast) ) {
                // autoPlay is computed before the playlist field is replaced. It therefore
                // compares the service's playlist with the activity's previous one, and is true
                // when the service had no playlist or that same one.
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist =
                    Radio59259_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    // The manager's playlist object becomes the activity's own. Repeat is reset to
                    // OFF whatever was stored with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before the view refresh, so the service's current track index
                    // is already set when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the adopted playlist back to Radio59259_playlist.json through the
                    // manager.
                    savePlaylistToFile();
                    if ( autoPlay ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    seekBarVisible();
                    currentTimeVisible();
                    updatePlayerUi();

                    if ( audioService != null && isPlayingPlaylist() &&
                         audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                    cacheStateEnabled();
                }
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(broadcast) ) {
                // File not found, need to expand
                requestPlaylistExpand();
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(broadcast) ) {
                // The expanded case mirrors the loaded one, but does not save, because the expand
                // request already asked the manager to save after expanding.
                boolean autoPlay = audioService != null &&
                                   (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist =
                    Radio59259_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if ( autoPlay ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    cacheStateEnabled();
                }

                // The spinner shown by requestPlaylistExpand is hidden once the result arrives,
                // even if the manager returned no playlist.
                hideRefreshIcon();
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(broadcast) ) {
            } else if ( "com.dalvitix.dev11.englishaudiobiblenrsv.Radio59259.PlaylistManager.broadcast.ERROR"
                    .equals(broadcast) ) {
                // Only ERROR_EXPANDING needs a UI reaction, because it is the one error with a
                // spinner showing.
                String statusName = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status ) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshIcon();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheStateEnabled();
        }
    }

    /**
     * Each tick of the BlinkTimer flips the time view between visible and invisible, making the
     * time blink. startBlinking runs it on pause, and stopBlinking stops it and makes the view
     * visible again.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(
        new Runnable() {
        @Override
        public final void run() {
            // Nothing toggles until the time view has been looked up, and statusBlinkOn also stays
            // unchanged until then.
            if ( currentTimeView != null ) {
                if ( statusBlinkOn ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                statusBlinkOn = !statusBlinkOn;
            }
        }});
}
