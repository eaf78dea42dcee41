/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays, or asks a playlist
 * manager service to load or expand it, and shows it in a RecyclerView. Playback goes through a
 * bound AudioService, and a bound AudioCacheService tracks downloads. onCreate sets up the views
 * and the playlist; onStart binds both services and registers the local broadcast receivers;
 * onStop saves the playlist, unbinds and unregisters. Service calls and broadcasts therefore only
 * reach the activity between onStart and onStop. Every handler shares the playlist and
 * audioService fields. A track requested through the intent, or the pendingAutoPlayCheck flag, is
 * played only once both fields are set, by whichever of refreshAdapter or onServiceConnected sees
 * them first. Setting a ringtone goes through write-settings and storage permission steps,
 * carrying its state in pendingPermissionType and pendingTrackIndex. Track info is fetched by
 * background tasks behind a progress dialog.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener, and it is passed three times to the
 * PlaylistAdapter constructor in refreshAdapter, once for each listener role. Track taps then come
 * back through onTrackClick and context menu requests through onCreateTrackContextMenu.
 */
public class Audio39479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener
{
    /* dialog IDs */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Managed dialog IDs used by showDialog, onCreateDialog and onPrepareDialog. Showing
     * GETTING_TRACK_INFO_DIALOG_ID starts a metadata fetch in onPrepareDialog. showTrackInfo then
     * removes that progress dialog and shows TRACK_INFO_DIALOG_ID.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /* runtime permission request IDs */
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Each permission code serves both as the requestCode given to requestPermissions and as
     * pendingPermissionType. onRequestPermissionsResult and requestStoragePermission map each one
     * back to a RingtoneManager sound type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /* activity result IDs */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean autoPlayEnabled = true;

    /**
     * Static, so all instances of this activity share one helper; isAdEnabled asks it whether ads
     * are on for the key "none".
     */
    private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();

    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep a receiver from being registered twice, and onStop clears each one after unregistering
     * it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The LocalBroadcastManager singleton instance **/
    private LocalBroadcastManager broadcastManager;

    /** The currently active playlist */
    private Playlist playlist;

    /**
     * Set only when applyThemeColors(int, int) receives a color1 other than -1; it is then applied
     * to the music controls layout.
     */
    private int backgroundColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether a new
     * now-playing text may overwrite the title.
     */
    private String statusText;

    /** Track index passed in the starting intent, -1 if none. */
    private int autoPlayTrack = -1;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and are checked again in
     * onContextItemSelected. shareIconEnabled instead decides whether the share action sits in the
     * action bar or is removed from the options menu.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    /** True if the first track should be played once the service and playlist are ready */
    private boolean pendingAutoPlayCheck;

    /** Track index used for the share text when nothing is playing. */
    int lastTrackIndex = -1;

    /** The RecyclerView of playlist items */
    protected RecyclerView recyclerView;

    /**
     * True when the track arrays must be expanded by the playlist manager rather than built
     * directly. It selects the load, expand and save paths in onCreate, onRestart and onStop and
     * is kept in the saved instance state.
     */
    private boolean playlistExpandable;

    /** Reference to our LinearLayoutManager */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu, and null before the menu exists or when the refresh action is
     * removed. showRefreshIndicator and hideRefreshIndicator expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /** True if the refresh spinner should start once the refresh menu item exists. */
    private boolean refreshSpinning;

    /** True if the options menu should contain the refresh action. */
    private boolean needRefreshAction;

    /** The permission type that we're currently requesting. */
    private int pendingPermissionType = -1;

    /** The track index for which we're currently requesting a permission. */
    private int pendingTrackIndex = -1;

    private MetadataLoader metadataLoader;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** A single Toast that is reused for all messages. */
    private Toast toast = null;

    /**
     * Default control colors, used until applyThemeColors replaces them from the toolbar theme or
     * from a requested color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /** Current BlinkTimer state. True means the time will be shown next. **/
    private boolean blinkState = false;

    /** The display rotation at creation time. **/
    private int rotation = -1;

    /**
     * Created on the thread that constructs the activity, the main thread. The track info
     * callbacks post dialog changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop so that no sync result is applied to a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /** Cache service connection info. **/
    private boolean cacheBound;

    /**
     * The views are looked up lazily by the setters. onStop nulls seekBar and trackTitleText so
     * they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    /**
     * At any time only one of these two buttons is visible; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /** Service connection **/
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindingRequested is set before bindService
     * so that a repeated onStart does not bind again while a bind is still pending; onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /** Cache service **/
    private AudioCacheService audioCacheService;

    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /* the track info shown in the track info dialog */
    boolean showingTrackInfo;
    /**
     * setTrackInfo fills these fields and onSaveInstanceState saves them, so that after recreation
     * the track info dialog can be shown again with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched. It is parceled into the saved state so the progress
     * dialog can restart the fetch after recreation, and it is cleared once the info is shown or
     * the fetch fails.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled in onDestroy or when the user cancels the
     * progress dialog.
     */
    TrackInfoTask activeTask;
    /**
     * Volatile, so a write made on one thread is seen by another. isNewMetadata compares an item
     * URI against it to decide whether a live stream's metadata must be fetched.
     */
    volatile String lastMetadataUrl;

    /**
     * Set when the activity is being recreated for a configuration change and cleared again in the
     * next onPause.
     */
    private boolean retainingConfig;

    /****************************************************************************
     * AndromoActivity Methods
     ***************************************************************************/

    @Override
    protected final boolean isAdEnabled() {
        // The ad decision is delegated to the shared helper, using the key "none".
        return appHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39479_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        // The type string the base activity receives for this screen.
        return "Audio";
    }

    /****************************************************************************
     * Constructor and Overrides
     ***************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first; it sets up the content layout that every findViewById
        // below relies on.
        super.onCreate(savedInstanceState);
        /* get the broadcast manager */
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // A saved state exists after rotation or after the process is restored; the restore branch
        // below uses it.
        boolean haveSavedState = (savedInstanceState != null);

        // True when the track info dialog was showing or a track info fetch was in progress. It
        // forces the saved-playlist load to use a maximum age of 0 instead of one day.
        boolean showTrackInfo;

        /* set the action bar title */
        setActivityTitle(R.string.Audio39479_activity_title);

        /* See if we have a control placeholder in this layout */
        ViewStub controlPlaceholder = (ViewStub) findViewById(R.id.music_controls);
        // Layouts without the placeholder stub skip this block, and the controls are then looked
        // up directly.
        if (controlPlaceholder != null) {
            // The stub is pointed at the music controls layout before it is inflated.
            controlPlaceholder.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout file instead of
            // taking over the stub's id.
            controlPlaceholder.setInflatedId(ViewStub.NO_ID);

            /* hide the placeholder if nothing was inflated */
            if (controlPlaceholder.inflate() == null) {
                // The stub is hidden when inflation produces no view.
                controlPlaceholder.setVisibility(View.GONE);
            }
        }

        /* cache views and set click listeners */
        if (playButton == null) {
            // The buttons are cached in fields because updatePlayPauseButtons toggles their
            // visibility on every state change; it also looks them up lazily if they are still
            // null.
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

        // The previous, next, shuffle and repeat buttons all route to onClick, which tells them
        // apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        /* set up the RecyclerView */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's contents do not change the RecyclerView's own size, which allows the
        // layout pass to be skipped on item changes. The recycler view is used here without a null
        // check, so the layout must contain it.
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field: savePosition reads the first visible item from
        // it, and refreshAdapter scrolls it back to that item.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* on rotate or resume from background */
        if (haveSavedState) {
            // Both the local showTrackInfo flag and the field start from the saved flag. The local
            // flag can also be raised by a pending fetch.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");

            /* a track info request was running */
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was still running when the state was saved, so the local flag is raised and
            // the progress dialog will restart the fetch.
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once so the controls do not flash the default text
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner state is restored so that onCreateOptionsMenu restarts the spinner once
            // the menu item exists again.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showTrackInfo = false;
        }

        /* check the intent and store the track index */
        Intent intent = this.getIntent();
        // The extra is read only on first creation, so a recreated activity does not start the
        // requested track a second time.
        if (intent != null && savedInstanceState == null) {
            // The default of -1 means no track was requested. refreshAdapter or onServiceConnected
            // plays a non-negative index once and then resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic play of the first track is off by default; only refreshAdapter and
        // onServiceConnected read this flag.
        pendingAutoPlayCheck = false;

        // When the manager is already loading or expanding, this activity does not start new work
        // and waits for the manager's broadcast instead.
        if (!Audio39479_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and files arrays decide whether the manager has to expand the
            // playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39479_track_types,
                    R.array.Audio39479_track_files);
            if (playlistExpandable) {
                // needRefreshAction puts the refresh action in the options menu, because an
                // expandable playlist can be refreshed by expanding it again.
                needRefreshAction = true;
                /* accept a saved playlist up to one day old unless track info is being shown */
                loadPlaylistFile(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that needs no expanding is built synchronously from the title,
                // description, file and type arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path string is used in expandPlaylist, so both build paths describe the
                // same playlist.
                builder.path = "Audio39479/playlist_342287_214224_39479";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio39479_track_files,
                        R.array.Audio39479_track_titles, R.array.Audio39479_track_descriptions,
                        R.array.Audio39479_track_types);

                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The shuffle and repeat modes come from the shared preferences, so a rebuilt
                // playlist keeps the user's last choice.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name of this activity is recorded in the playlist.
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // At this point audioService is normally still null because binding happens in
                // onStart. A requested auto-play track therefore waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Without a saved state, nothing else supplies these flags while the manager is
                // busy, so they are computed here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39479_track_types, R.array.Audio39479_track_files);
            }

            // The menu may not exist yet; in that case showRefreshIndicator only records
            // refreshSpinning, and onCreateOptionsMenu starts the spinner later.
            if (Audio39479_PlaylistManager.isExpanding(this)) {
                /* show the refresh indicator animation */
                showRefreshIndicator();
            }
        }

        /* let the volume buttons control the playback volume */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content ad container; reloadAds repeats this call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored; it stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        /* Detect the colors for the audio controls. */
        applyThemeColors(-1);
    }

    /**
     * Colors the audio controls. Pass -1 to take the color from the toolbar
     * theme.
     */
    private void applyThemeColors(int requestedColor) {
        // -1 is the sentinel for the theme lookup. As an int it is also opaque white (0xFFFFFFFF),
        // so that color always means the theme lookup and can't be requested explicitly.
        if (requestedColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar theme attribute is not set, and primaryColor keeps
            // its previous value.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            // An explicit color from applyThemeColors(int, int) replaces the primary color
            // directly.
            primaryColor = requestedColor;
        }

        // The secondary color falls back to the primary color when no toolbar theme exists.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The secondary text color is derived from the theme color with the primary color as
            // its base, for example for the dimmer shuffle and repeat indicators.
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId),
                    primaryColor);
        }

        // SRC_IN tints each icon fully with the color while keeping the icon's own alpha, so the
        // shape stays the same.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the secondary color. updateShuffleIcon and
        // updateRepeatIcon later switch them to the primary color when their mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The total time text uses the primary color like the other texts, not the secondary one.
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /****************************************************************************
     * Other Methods
     ***************************************************************************/

    @Override
    protected final void applyThemeColors(final int color1, final int color2) {
        // color1 of -1 leaves the controls background unchanged; any other value is stored and
        // painted onto the music controls layout.
        if (color1 != -1) {
            backgroundColor = color1;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        // color2 is passed through unchanged, so a color2 of -1 makes the one-argument version
        // read the toolbar theme.
        applyThemeColors(color2);
    }

    private static String getEventName() {
        // This always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        /* get the player type from the preferences */
        playerType = PodcastPreferences.getPlayerType(this);

        /* connect to the media player service */
        if (!serviceBound && !bindingRequested) {
            // The flag is set before binding, because onServiceConnected arrives later and a
            // second onStart meanwhile must not bind again.
            bindingRequested = true;
            // The START action and a player type of 0 go with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound unless it is already connected; its connection merges the
        // shared cache file and selects this screen's cache file.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        /* register our interest in audio state changes */
        if (audioServiceReceiver == null) {
            // Only local broadcasts are received: state, now-playing text, position, track change
            // and error from the audio service.
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The receiver only acts while the service is playing this activity's playlist; see
            // AudioServiceReceiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        /* register our interest in ringtone setting events */
        if (setRingtoneReceiver == null) {
            // The ringtone service reports success and errors through these two actions.
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        /* register our interest in PlaylistManager Service broadcasts */
        if (playlistManagerReceiver == null) {
            // All five playlist manager actions use the prefix for this screen, so broadcasts for
            // other playlists are not received.
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        /* update the player UI */
        updatePlayerState();
    }

    @Override
    protected void onRestart() {
        // onRestart runs only after onStop, so an expandable playlist is brought in line with
        // whatever the manager finished while the activity was hidden.
        super.onRestart();

        if (playlistExpandable) {
            // The ad is refreshed only on this expandable-playlist path.
            AdManager.refresh();

            // Only the EXPANDED and SAVED statuses trigger work here; any other status leaves the
            // playlist as it is.
            PlaylistStatus status = Audio39479_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // When the manager reports EXPANDED, the expansion is run again, which also saves
                // the result.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                /* reload the saved playlist if it is at most one day old */
                loadPlaylistFile(86400000L);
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
        // The base class must run first; the list position and track state are then written on
        // every pause, so they survive even if the process is killed afterwards.
        super.onPause();

        savePosition();

        // Cleared here; it is set again only if the next stop is part of a configuration change.
        retainingConfig = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is not saved while the manager is already saving or expanding, so the two
        // writes to the same file don't overlap.
        if (playlistExpandable && !Audio39479_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding because it reads audioService and
        // audioCacheService.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* disconnect the media player service */
        if (serviceBound) {
            // Clearing both flags lets the next onStart bind again. audioService itself is only
            // cleared in onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // cacheBound is cleared even when no connection was made.
        if (cacheBound)
            unbindService(cacheConnection);
        cacheBound = false;

        /* unregister our interest in media player state changes */
        if (audioServiceReceiver != null) {
            // Each receiver is set to null after unregistering so that onStart registers a fresh
            // one. Broadcasts sent while stopped are therefore not seen.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        /* unregister our interest in ringtone setting events */
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        /* unregister our interest in PlaylistManager Service broadcasts */
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        /* clear local cached views */
        trackTitleText = null;
        // Cleared so that later lookups fetch the views again.
        seekBar = null;

        // Hiding the spinner also clears refreshSpinning, so a rebuilt menu doesn't restart it.
        // Any PLAYLIST_EXPANDED broadcast sent while stopped is not received.
        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled so its listener doesn't post dialog changes to a destroyed
        // activity.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;

        audioService = null;

        // Stopping the blink timer ends its scheduled runs before the base class tears the
        // activity down.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change before the base
        // class returns its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base class runs first so its own state is saved before these keys are added.
        super.onSaveInstanceState(outState);

        // The pending item is only parceled when a fetch is running; onCreate treats its presence
        // as a fetch to restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Stored under the same key that onCreate reads.
        outState.putString("LastBad7Html", lastMetadataUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored trackInfoScrollY stays in the field.
        if (showingTrackInfo && (trackInfoView != null)) {
            /* save the scroll location */
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The fetched texts are saved so that onPrepareDialog can fill the dialog again after
        // recreation without fetching again.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        /* save the refresh indicator state */
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        // Restored in onCreate before the menu is created, so onCreateOptionsMenu keeps or removes
        // the refresh action consistently.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the playlist manager to expand the playlist and save the
     * expanded file.
     */
    private void expandPlaylist() {
        // The EXPAND action goes to the playlist manager service using the application context.
        Intent service = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39479_PlaylistManager.class);
        // A fresh playlist carrying the path, the saved modes and the owner class name is made the
        // manager's current playlist. The track arrays go as resource IDs in the extras below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio39479/playlist_342287_214224_39479";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // This call must come before startService so the service finds the new playlist when it
        // handles the intent.
        Audio39479_PlaylistManager.setCurrentPlaylist(builder.build());

        // The resource IDs of the arrays are passed instead of their contents.
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39479_track_files);
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39479_track_titles);
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39479_track_descriptions);
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39479_track_types);
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39479_playlist.json");
        // The expanded playlist is written to the same file name that loadPlaylistFile and
        // savePlaylist use. The PLAYLIST_EXPANDED handler therefore does not save it again.
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        /* show the refresh indicator animation */
        showRefreshIndicator();
    }

    /**
     * Sets or updates the playlist adapter, restores the list position and
     * plays a pending track if needed.
     */
    private void refreshAdapter() {
        // Without a list view there is nothing to bind, and auto-play is not attempted either.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // On first use the adapter is created with this activity in all three listener roles.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39479));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                // Later calls only swap the playlist into the existing adapter, so its view
                // holders are reused.
                playlistAdapter.setPlaylist(playlist);
            }
        }

        /* restore the list position */
        SharedPreferences prefsSettings = getPreferences(MODE_PRIVATE);
        // The activity-private preferences file holds the listIndex that savePosition writes; 0
        // means the top.
        if (prefsSettings != null) {
            int listIndex = prefsSettings.getInt("listIndex", 0);
            if (layoutManager != null) {
                // For example, if savePosition stored 7, the list reopens with item 7 at the top.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service; if either is missing,
        // onServiceConnected handles it later.
        if ((playlist != null) && (audioService != null)) {
            // An explicitly requested track is played only if the service is stopped, or paused on
            // a different playlist, so a paused track of this playlist is not restarted.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is reset whether or not it played, so it is used once only.
                autoPlayTrack = -1;
            }
            else {
                // Without an intent track, the first track plays only when pendingAutoPlayCheck is
                // set.
                if (!pendingAutoPlayCheck) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // The flag is cleared once the decision is made, so later adapter refreshes do not
            // play again.
            pendingAutoPlayCheck = false;
        }
    }

    /****************************************************************************
     * Play List Adapter Methods
     ***************************************************************************/

    @Override
    public final void onTrackClick(int position) {
        // RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound; such clicks are
        // ignored.
        if (position < 0) {
            return;
        }

        // The click is counted in analytics after playback starts.
        playTrack(position);

        getEventName();
        getString(R.string.Audio39479_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39479");
    }

    /**
     * Makes the given track current and asks the audio service to play it.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set on the playlist first, so the adapter's now-playing row and the
            // service's current index agree.
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter, not directly from the playlist. recyclerView is used
        // without a null check, so this must not run before onCreate.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;

        // Nothing happens without both an item and a service; with a null service, the index
        // change above is the only effect.
        if ((item != null) && (audioService != null)) {
            // The service receives this playlist object and is told to start from 0 without
            // auto-resume before the PLAY request, so the track starts from the beginning.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play request goes through startService so playback continues after the activity
            // unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is cleared so updatePlayerState finds it again and writes the new
            // now-playing text.
            trackTitleText = null;

            if (!serviceBound) {
                // If the service is not bound, it is bound with the same play intent and the
                // method returns; onServiceConnected updates the UI.
                bindingRequested = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the UI is refreshed at once; state broadcasts adjust it later.
            updatePlayerState();
        }
    }

    /****************************************************************************
     * SharedPreferences Methods
     ***************************************************************************/

    private SharedPreferences getPrefs() {
        // A named preferences file shared by every activity that uses this name holds REPEAT_MODE
        // and PLAYLIST_MODE. The list position is kept separately in the activity-private
        // getPreferences file.
        return this.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies and saves the repeat mode, showing the toast text if given.
     */
    private void applyRepeatMode(Playlist.RepeatMode state, String toastText) {
        // The mode goes to the service, to the local playlist and to the icon, then into the
        // preferences, so getRepeatMode reads it back on later calls.
        if (audioService != null) {
            audioService.setRepeatMode(state);
        }

        if (playlist != null) {
            playlist.repeatMode = state;
        }
        updateRepeatIcon(state);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", state.name());
                // commit writes synchronously; a following getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        // The menu passes null and no toast appears; the repeat button passes the text for the new
        // mode.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies and saves the shuffle mode, reshuffling the playlists when
     * shuffle is turned on, and shows the toast text if given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Turning shuffle on reshuffles the local playlist at once; switching to sequential
            // only changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            // The service may hold a different playlist object, so it is updated separately.
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is shuffled again only when hasSameOrder(playlist) is
                    // false. Without a local playlist it is always shuffled.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon and the stored PLAYLIST_MODE follow, the same way as in applyRepeatMode.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Returns the repeat mode saved in the shared preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedState = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf either returns a constant or throws for a stored name that is not a
            // constant. The fallback chain below therefore only runs when getPrefs yields null; a
            // missing key gives OFF.
            savedState = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // The fallback order is: the local playlist's mode, then the service's mode, then OFF.
        if (savedState == null) {
            if (playlist != null) {
                savedState = playlist.repeatMode;
            }
            else if (audioService != null) {
                savedState = audioService.getRepeatMode();
            }
            else {
                savedState = Playlist.RepeatMode.OFF;
            }
        }

        return savedState;
    }

    /**
     * Returns the shuffle mode saved in the shared preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode: a missing key yields SEQUENTIAL, and the fallbacks below only apply
        // when no preferences object is returned.
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            }
            else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedMode;
    }

    /**
     * Saves the list position, the player state and the current track index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored, not a partly scrolled one.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no completely visible row, for example with an empty list) is stored as 0, the
            // top of the list.
            if (firstVisibleIndex == ListView.INVALID_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefsSettings = getPreferences(MODE_PRIVATE);
            if (prefsSettings != null) {
                SharedPreferences.Editor prefsEditor = prefsSettings.edit();
                if (prefsEditor != null) {
                    // refreshAdapter reads listIndex back; playerState and currentTrack are
                    // written only when a playlist exists.
                    prefsEditor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /****************************************************************************
     * Menu and Dialog Methods
     ***************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is forced into the action bar with its icon; otherwise it
        // is removed from the menu.
        if (shareIconEnabled) {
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
            // The refresh item is kept in a field so the spinner can be shown on it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            /* start the spinner that was requested before the menu existed */
            if (refreshSpinning) {
                // A spinner requested before the menu existed is started now; showRefreshIndicator
                // then clears refreshSpinning.
                showRefreshIndicator();
            }
        }
        else {
            // Without a refresh action, the field is cleared so the indicator methods only record
            // the state.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes building the menu through its own createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the current repeat and shuffle items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // OFF, or any other mode, checks the "off" item.
                int menuId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // rc marks items handled here; unhandled items, and those left at false, go to the base
        // class.
        boolean rc = false;

        switch (item.getItemId()) {
            // This item only shows a toast and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                rc = true;
                break;

            // The list position is saved before expanding, so refreshAdapter can scroll back once
            // the expanded playlist arrives.
            case R.id.refresh:
                /* save the scroll list position */
                savePosition();
                /* start the task to expand the playlist */
                expandPlaylist();

                getEventName();
                getString(R.string.Audio39479_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39479");
                Analytics.trackEvent("Audio", "Refresh", null);
                rc = true;
                break;

            // The repeat items act only when a playlist exists; otherwise rc stays false and the
            // base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;

            case R.id.share: {
                // The share text starts empty and is chosen from the service, then the local
                // current track, then the label of lastTrackIndex.
                String nowPlayingText = "";

                // The service is used first when it has a track, even if it is playing another
                // screen's playlist.
                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    // The service text is skipped when it is empty or equals the no_track
                    // placeholder.
                    if ((serviceText != null) && (serviceText.length() > 0)
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For a remote item the URI is appended after a space, for example the
                    // formatted listening text, then " ", then the stream URI.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the local current item is described by
                    // buildNowPlayingText.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to the label for lastTrackIndex.
                String shareText = (nowPlayingText.length() == 0)
                        ? getString(R.string.listening_to, AudioLabels.getLabel(this, lastTrackIndex))
                        : nowPlayingText;
                // A plain-text ACTION_SEND intent lets the user choose the app to share with.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                rc = true;
                break;
            }

            // rc stays false for both shuffle items, so the base class also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // STOP is sent through startService even if the service is playing another playlist;
            // rc is true either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                rc = true;
                break;

            default:
                break;
        }

        return rc || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     */
    private boolean isPlayingPlaylist()
    {
        // The test is playlist identity through isSamePlaylist, not object equality, so a reloaded
        // copy of the same playlist still counts.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
        // Invalid positions get no menu at all.
        if ((playlist != null) && playlist.isValidIndex(adapterPosition)) {
            AudioItem currentAudioItem = playlist.getItem(adapterPosition);
            if (currentAudioItem != null) {
                menu.setHeaderTitle(currentAudioItem.title);
                // The menu group encodes the action and the item id carries the adapter position.
                // onContextItemSelected reads both back: group 6 is track info here.
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry only appears on devices that report a phone type.
            if (ringtoneEnabled && isCellPhone()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position set in onCreateTrackContextMenu.
        int adapterPosition = item.getItemId();

        // An id of -1 does not refer to a track, so the base class handles it.
        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 handle download,
        // play, pause, stop, progress reset and cache deletion.
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    // With write-settings access, the flow goes straight to the storage
                    // permission; otherwise it first opens the write-settings screen and continues
                    // in onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, adapterPosition);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, adapterPosition);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, adapterPosition);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    // The intent stays null when the item or playlist is missing, so only the
                    // error toast appears.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(adapterPosition);
                        if (item1 != null) {
                            // The chosen track is described, not the one playing.
                            String nowPlayingText = buildNowPlayingText(item1);
                            String shareText = (nowPlayingText.length() == 0)
                                    ? getString(R.string.listening_to,
                                            AudioLabels.getLabel(this, lastTrackIndex))
                                    : nowPlayingText;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The pending item is set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }

            // Group 11 downloads the track through the cache service and hands it a pending play
            // intent to start once the download ends.
            case 11: {
                /* download the track, then play it */
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(adapterPosition);
                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so one
                        // pending intent does not replace another with the same intent data.
                        int requestId = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = item1.title;

                        // The play intent names the track index, player type 0, the playlist id
                        // and the manager's action prefix, so playback can start without this
                        // activity.
                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", adapterPosition);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39479_PlaylistManager.getActionPrefix());
                        // The title is added only when it is non-empty.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                        }

                        // A pending load intent for the saved playlist file is attached so that
                        // the service can reload the playlist later.
                        Intent loadIntent = Audio39479_PlaylistManager.createLoadIntent(this,
                                "Audio39479_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same auto-play extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio39479_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39479");
                        }
                        else {
                            // A null play PendingIntent means the download is not started, and an
                            // error toast appears.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 downloads the track without playing it, under the same downloadable and
            // non-live checks as group 11.
            case 12: {
                /* download the track without playing it */
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(adapterPosition);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // with AUTOPLAY false is sent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadUrl(item1.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item1 = playlist.getItem(adapterPosition);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both simply play the track and count the event.
            case 14: {
                playTrack(adapterPosition);

                getEventName();
                getString(R.string.Audio39479_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39479");
                break;
            }

            case 15: {
                playTrack(adapterPosition);

                getEventName();
                getString(R.string.Audio39479_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39479");
                break;
            }

            case 16: {
                /* only allow if we're playing this track of the current playlist */
                if ((audioService != null) && (playlist != null)) {
                    // Pause is sent only when this track is the current one of the playlist the
                    // service is playing, so a menu on another row has no effect.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        // Resetting the start position and disabling auto-resume comes before the
                        // request is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            }

            case 17: {
                /* only allow if we're playing this track of the current playlist */
                if ((audioService != null) && (playlist != null)) {
                    // The same check as for pause applies before STOP is sent.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            }

            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    // The list is redrawn only if some progress was actually reset.
                    boolean needRefresh = false;

                    // For the current track the player seeks to 0 and the cache progress is
                    // cleared too; for any other track only the cache progress is cleared.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
                        needRefresh = true;
                    }
                    // A full redraw lets each row show its reset progress.
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                /* delete the cached file of the item */
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(adapterPosition);
                    if (item1 != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carrying the URI starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item1.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class; every handled group returns true below, even
            // when its checks made it do nothing.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission, or sets the sound right
     * away if it is already granted.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        // The type and track are stored because the permission result arrives later in a separate
        // callback.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // The support library check works on all API levels; before runtime permissions it reports
        // the install-time grant.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown first when the system says so, usually after an earlier
            // denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with pendingPermissionType as the request code.
                // Cancel, any other button or dismissing the dialog clears the pending request.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int btn)
                    {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39479.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            /* onRequestPermissionsResult() handles the result */
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            // The result of the permission request arrives in onRequestPermissionsResult, which
            // reads the pending track index.
            return;
        }

        /* the permission is already granted */
        switch (permissionType) {
            // With the permission already granted, the sound is set at once and the pending state
            // is cleared below.
            case REQUEST_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The pending state is cleared after use; -1 means nothing pending.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a dialog with the message; the click listener handles both
     * buttons.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the button value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The permission request codes are matched here; any other code goes to the base class.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                /* If request is cancelled, the result arrays are empty. */
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from pendingTrackIndex, which requestStoragePermission
                    // stored before asking.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every result, granted or denied, so a stale track is never reused.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow the app to write system settings. The result
     * arrives in onActivityResult().
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        // The type and track are stored so that onActivityResult can continue with the storage
        // step.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int btn)
            {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The system screen for this app's write-settings access is opened for the
                        // package named in the URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        // REQUEST_WRITE_SETTINGS (50) is different from the permission codes 1 to
                        // 3, so onActivityResult can recognise it.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Returns true if the app may write system settings.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before API 23 (M) write-settings access is granted at install, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the track info dialog for the item once the metadata is known.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // The task state is cleared at once, because the task has finished whatever thread this
        // callback runs on.
        activeTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The dialog changes are posted to the handler so they run on the main thread.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog so it is created fresh on the next
                    // request.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // The fields are filled before showDialog, because onPrepareDialog reads them.
                    setTrackInfo(audioItem, metadata);
                    // A new info dialog starts at the top; only a restore after recreation uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog, or onPrepareDialog leaves the view
                    // empty.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The analytics label depends on whether the item URI differs from
                    // lastMetadataUrl.
                    if (isNewMetadata(audioItem.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewMetadata(String currentMetadataUrl)
    {
        // A null URI never counts as new. For example, with lastMetadataUrl null and URI "x" the
        // result is true; with both "x" it is false.
        return ((currentMetadataUrl != null) &&
            !currentMetadataUrl.equals(lastMetadataUrl));
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Only non-null metadata that is not the exact instance returned by StreamMetadata.empty()
        // takes the stream branch; the comparison is by identity.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            // The platform line separator joins all the lines.
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // For example, a title of "Stream A" and a song of "Hymn" give "Stream A", a blank
                // line and "Hymn".
                trackTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackTitle = audioItem.title;
            }

            // Five lines follow: online or offline status (any status other than 0 means online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            // Without stream metadata there is no stream text, so onPrepareDialog hides that
            // section.
            trackTitle = audioItem.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those dialog sections stay hidden;
        // only the description comes from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                // A managed dialog is created once per id until removeDialog; onPrepareDialog
                // refreshes its content before each showing.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // The indeterminate progress dialog stays up until showTrackInfo or a failure path
                // removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog only while a task is
                        // recorded.
                        if (activeTask != null)
                        {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                // Any other id is left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // onPrepareDialog runs before every showing, so it also refreshes a reused dialog.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Content is filled only while the flag is set, which showTrackInfo sets before
            // showing.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if ((trackTitle != null) && trackTitle.length() > 0) {
                        titleTextView.setText(trackTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, divider line and text are shown or hidden together,
                // based on whether its text is non-empty; album, year, stream and description
                // follow the same pattern.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the last section, so the scroll offset is restored after it
                // is filled.
                if ((trackDescription != null) &&
                        (trackDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        /* restore the saved scroll location */
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout with the new text;
                            // calling scrollTo before the content is measured has nothing to
                            // scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Preparing the progress dialog starts the fetch. There are three paths: live stream
            // metadata, a packaged asset, or a file or network URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, metadata is fetched only when its URI differs from
                // lastMetadataUrl; otherwise the dialog is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    /* live streams get their metadata from the stream server */
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        // The listener hands the result to showTrackInfo, which switches the
                        // dialogs on the main thread.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        // The task is recorded before execute so that a cancel or onDestroy can
                        // stop it.
                        activeTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        // The method returns after starting the task; the dialog result comes
                        // later through the listener.
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                // The same listener serves both the asset path and the file path below.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    activeTask = assetTask;
                    try {
                        // The asset path is the item URI, prefixed with the playlist folder when
                        // that is non-empty; for example, folder "audio" and URI "t1.mp3" give
                        // "audio/t1.mp3".
                        String fileName = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        String pathName = ((folderName != null) && !"".equals(folderName))
                                ? folderName + "/" + fileName
                                : fileName;
                        // openFd opens the asset on this thread before the task runs and throws
                        // IOException if it can't be opened.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // On failure the state is cleared and only the progress dialog is removed;
                        // no info dialog appears.
                        activeTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }

                /* the file is read from the file system or network */
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                // Any other item is read from the file system or network by URI.
                activeTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item, for example after a cancel cleared it, the progress dialog
            // is removed and the error is counted.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here; the base class still receives every
        // result below.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // When access is now granted and a request is pending, the flow continues with the
                // storage permission step.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Without access, the pending request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /****************************************************************************
     * Ringtone Methods
     ***************************************************************************/

    private boolean isCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; otherwise any phone type other than NONE
        // does.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the track as ringtone, notification or alarm sound using the
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves the item null, and the could-not-get-item toast appears.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream can't be set as a sound; the toast names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone is refused on devices without a phone type; notification and
                    // alarm sounds are still allowed.
                    if (!isCellPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService does the work from the item, the playlist folder and the
                    // RingtoneManager type; its result broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Converts a RingtoneManager sound type into a displayable String.
     * Throws for an invalid type.
     */
    private String getSoundTypeName(int type) {
        // Callers pass only the three RingtoneManager constants; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // The text starts empty and is always passed through the listening_to format at the end,
        // even when it stays empty.
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            // A non-empty title is the main text; without one the URI is used instead.
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                // Album, artist and year each count only when non-empty.
                boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean haveYear = (trackYear != null) && (trackYear.length() > 0);

                /* append the available album, artist and year in parentheses */
                if (haveAlbum || haveArtist || haveYear) {
                    // The parts present are listed in parentheses after the title, separated by ",
                    // "; for example, album "A" and artist "B" give "Track 1 (A, B)".
                    StringBuilder builder = new StringBuilder();
                    builder.append(trackTitle).append(" (");

                    if (haveAlbum) {
                        builder.append(trackAlbum);
                        if (haveArtist) {
                            builder.append(", ").append(trackArtist);
                        }
                        if (haveYear) {
                            builder.append(", ").append(trackYear);
                        }
                    }
                    else if (haveArtist) {
                        builder.append(trackArtist);
                        if (haveYear) {
                            builder.append(", ").append(trackYear);
                        }
                    }
                    else if (haveYear) {
                        builder.append(trackYear);
                    }
                    builder.append(")");

                    trackTitle = builder.toString();
                }
                // A remote item's URI is appended after a space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                nowPlayingText = trackTitle;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; every other click is routed by view id.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always gives the service this playlist and restarts from position 0 before
                // sending the PLAY request.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The current index is sent with the request, or 0 when there is no playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio39479_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39479");
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent to whatever the service is playing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it handles previous/next; otherwise only the
            // local index moves and the list is redrawn, with no playback started.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes based on the stored mode, not the
            // playlist's mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the refresh progress indicator, or remembers to show it once the
     * refresh menu item exists.
     */
    private void showRefreshIndicator() {
        // With the menu item present, its action view is expanded at once and the deferred request
        // is cleared; otherwise refreshSpinning records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
            return;
        }
        refreshSpinning = true;
    }

    /**
     * Removes the refresh progress indicator.
     */
    private void hideRefreshIndicator() {
        // The item is collapsed when it exists, and the deferred request is always cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /*******************************************************************************************************************
     * Audio Service Methods
     ******************************************************************************************************************/

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's serviceRef gives the service instance used by all later direct calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is updated first from the service's current state.
            updatePlayerState();

            // A paused track of this playlist makes the current time blink at once.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                // An empty or missing service playlist is replaced with this one; a non-empty one
                // is adopted below when it is the same playlist.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    /* use the service's instance of the same playlist */
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's object is adopted so that both sides share one playlist,
                        // and index changes made by either are seen by the other.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is switched to the service's object so the list shows its
                        // current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no usable playlist receives this one, set to start at 0
                    // without auto-resume.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // The same rule as in refreshAdapter: only a stopped service, or one paused on
                    // another playlist, starts the requested track.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Both auto-play requests are cleared so refreshAdapter won't repeat them.
                    autoPlayTrack = -1;
                    pendingAutoPlayCheck = false;
                }
                else if (pendingAutoPlayCheck) {
                    // Unlike the intent path, the first track is played here without checking the
                    // service state.
                    playTrack(0);
                    pendingAutoPlayCheck = false;
                }
            }

            /* update the indicator buttons */
            updateShuffleIcon(getShuffleMode());
            // The indicators follow the stored modes, which may have changed while unbound.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService is kept here and only cleared in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache connection selects this screen's cache file once it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is first merged and deleted, then this screen's own cache file
            // is made current.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39479_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // metadataLoader is also cleared on disconnect.
            metadataLoader = null;
        }
    };

    /** Toggles the current time between visible and invisible while paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                // blinkState true shows the time and false hides it, flipping on each run;
                // starting from false, the first run hides the text and the next shows it.
                if (blinkState) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /** Updates the seek bar and the current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Updates need both the service and the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 sets the progress to -1 and shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing, so the updates
                    // end on their own after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio39479.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives notifications from the AudioService. Broadcasts are ignored if
     * the service isn't playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the time to 0:00.
                    case Preparing:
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

                    // Stopped resets the bar and the time, shows the play button, and clears the
                    // title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerState reads the duration again and starts the progress
                        // updates.
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                /* update the adapter to show the now playing state */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn so rows show the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    /* don't show the text while stopped */
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // While stopped, a new text is blanked if a title other than no_track is
                        // already shown.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
                /* nothing to do */
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    /* display the error message in place of the title */
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives notifications from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* not currently used */
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
                /* not currently used */
            }
        }
    }

    /**
     * Receives notifications from the Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced: true when the service
                // has no playlist or holds the same playlist as the old local one.
                boolean haveServicePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are applied to the loaded playlist so the user's last choice
                // survives the reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39479_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, so the new playlist gets the service's current
                    // index and player state before the list draws it.
                    syncAudioServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The reloaded playlist is written back through the manager.
                    savePlaylist();

                    if (haveServicePlaylist) {
                        // Only a service that had no playlist or the same one is switched to the
                        // new object.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerState();

                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file could not be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, without savePlaylist, and the refresh spinner
                // stops at the end.
                boolean haveServicePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio39479_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (haveServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshIndicator();
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* nothing to do */
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, so the title text is not touched here.
                String statusText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner; save and load errors are
                            // ignored.
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives notifications from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track
     * if the service plays the same playlist.
     */
    private void syncAudioServicePlaylist(Playlist playlist) {
        // The parameter shadows the field; both callers pass the field's new value.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Without a service playlist the index matching is skipped and the service simply
            // takes the new playlist.
            if (servicePlaylist != null) {
                Playlist.checkState();

                // A service playlist equal to the field's playlist needs no index matching.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // A different playlist identity returns early and leaves the service
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's current index is kept when its item is still the item being
                    // played.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((currentTrackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        /* find the playing item in the new playlist */
                        AudioItem currentTrack = audioService.getCurrentItem();
                        // Otherwise the playing item is looked up in the new playlist, first as an
                        // item and then by URI; for example, an item that moved from index 4 to 6
                        // gives 6.
                        if (currentTrack != null) {
                            currentTrackIndex = playlist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            // With no playing item, the index stays -1 and the new playlist's
                            // index is left unchanged.
                            currentTrackIndex = -1;
                        }
                    }

                    // Only a valid index is applied to the new playlist.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }

                /* pass the player state to the new playlist */
                playlist.playerState = audioService.getState();
            }

            // The service also receives the new playlist when it had none before. startPosition
            // is reset to 0 on every hand-over.
            audioService.setPlaylist(playlist);
            // The service is set to start from 0 after the hand-over.
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void updatePlayerState() {
        // The seek bar is looked up again on each call, since onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When nothing from this playlist is playing, the controls are reset: bar disabled,
            // times 0:00, title no_track, blink stopped.
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no text is
                    // recorded, or it shows no_track, so an error message or blank title stays.
                    if ((trackTitleText == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means unknown and shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Progress updates start only while playing; progressUpdater stops
                    // rescheduling itself once playback ends.
                    if (audioService.isPlaying()) {
                        /* start the progress updates */
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // Without a track, the bar is enabled but zeroed.
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only changes made by the user seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // Seeking happens only while this playlist plays, but the time text
                            // always follows the drag.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play/pause buttons match the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /*****************************************************************************
     * Play List Initialization Methods
     ****************************************************************************/

    /**
     * Asks the playlist manager to load the saved playlist if it isn't older
     * than the given age.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent service = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.action.LOAD",
                null, this, Audio39479_PlaylistManager.class);
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39479_playlist.json");
        // The age limit is in milliseconds; the callers pass 86400000 (24 × 60 × 60 × 1000, one
        // day) or 0.
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        startService(service);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39479.PlaylistManager.action.SAVE",
                null, this, Audio39479_PlaylistManager.class);
        service.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39479_playlist.json");
        // The manager saves its current playlist, so it is set before the SAVE request is started.
        Audio39479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Shows the pause button if playing this activity's playlist, otherwise
     * the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing this playlist; if the service plays another screen's
        // playlist, the play button stays visible.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and tints it with the primary color; any other
            // mode resets the icon and tints it with the secondary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Each repeat mode gets its own drawable and tint: OFF the secondary color, ONE_TRACK
            // the repeat-one icon, ALL_TRACKS the plain repeat icon in the primary color.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the text in a reused Toast. Empty text is ignored.
     */
    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0)) {
            // A single Toast is reused and its text replaced, so quick repeated taps don't queue
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // The time views are looked up lazily and silently skipped if the layout lacks them.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded before the view is checked, so statusText holds it even when no
        // title view exists.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void stopTitleBlink() {
        // Stopping the blink leaves the current time visible; nothing happens before the time view
        // has been looked up.
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar exists.
        setCurrentTime("0:00");
    }

    /**
     * Returns true if the named file exists in the audio cache.
     */
    private boolean cachedFileExists(String fileName) {
        // Returns false without the bound cache service or for a null or empty name; otherwise it
        // checks for the file at the service's path.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache states of the playlist items in line with the cached
     * files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity whose playlist and services the task reads; it is used without a null
         * check, so it must be set before execute.
         */
        Audio39479 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The fields are read directly from the background thread.
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // autoDownload holds CacheSettings.isCacheEnabled() and keepFolderSize holds
                // CacheSettings.isAutoDownloadEnabled(); the checks below use them under these
                // names.
                boolean autoDownload = CacheSettings.isCacheEnabled();
                boolean keepFolderSize = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service, the playback states are synced too; without one,
                // only the saved flags are synced.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // item.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < length) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean haveCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A saved item stays saved only when autoDownload is set and its
                                // file exists; otherwise the saved flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(autoDownload && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item in DOWNLOADED state becomes saved if its file exists
                                    // with autoDownload set; otherwise its state is reset to NONE.
                                    if (autoDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With keepFolderSize, queued downloads are started again, for
                                // downloadable non-live items only.
                                if (keepFolderSize && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    /* restart queued downloads */
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!samePlaylist || !haveCurrentItem)) {
                                    /* this item is no longer playing */
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist is set to STOPPED.
                                    dataChanged = true;
                                }
                            }

                            /* mark the playing item with the player state */
                            if (samePlaylist && haveCurrentItem) {
                                // The current item is marked STREAMING or PLAYING when playing,
                                // PAUSED when paused; any other state skips it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the saved flags and DOWNLOADED states are
                    // synced, using the same rules as above.
                    int length = activity.playlist.size();
                    for (int i = 0; (i < length) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (autoDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result reports whether any cache entry changed, so onPostExecute can decide
            // whether to redraw.
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // The list is redrawn only when not cancelled and something changed.
            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
