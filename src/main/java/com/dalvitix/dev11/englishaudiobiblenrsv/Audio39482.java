/*
 * Shows a list of audio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService keeps each track's download and playback state. The playlist is built from
 * resource arrays at once when it is not expandable. Otherwise the playlist manager service loads
 * or expands it and reports back through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds both services and registers three receivers, and onStop undoes each of these
 * steps, so service calls and broadcasts reach the activity only while it is started. The two
 * service connections and syncServicePlaylist bring the activity's playlist and the service's
 * playlist into line, and shuffle and repeat modes are stored in shared preferences and pushed to
 * both. The activity also runs the track-info dialogs and a permission chain (write settings, then
 * storage) before it asks SetRingtoneService to set a track as a ringtone, notification or alarm
 * sound.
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
import android.content.res.Resources;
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
 * The activity handles clicks on its own control buttons and is also the track-click and
 * context-menu listener of the list; refreshPlaylistAdapter passes it three times when it builds
 * the PlaylistAdapter.
 */
public class Audio39482 extends AndromoActivity implements
                                               View.OnClickListener,
                                               PlaylistAdapter.OnTrackClickListener,
                                               PlaylistAdapter.TrackClickListener {
    private static boolean sDefaultFlag = true;

    /**
     * One helper object is shared by every instance of this activity; in this class it is used
     * only to decide whether ads are enabled.
     */
    private static AndromoActivity.ActivityHelper controlHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isAdEnabled() {
        // Ad visibility comes from the helper, which is asked with the key "none" for this screen.
        return controlHelper.isEnabled(this, "none");
    }

    /* Views */

    private int controlsBackgroundColor;

    /**
     * The play and pause buttons are cached because updatePlayPauseButtons toggles them often; if
     * the layout lacks them they stay null and the toggling is skipped.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Local broadcast manager */

    private LocalBroadcastManager localBroadcastManager;

    /* The service */

    private AudioService audioService;
    /**
     * Stays null until cacheServiceConnection reports a connection, so every cache call in this
     * class first checks it or falls back to sending an intent.
     */
    private AudioCacheService audioCacheService;

    /* Broadcast receivers */

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* The data */

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onServiceConnected until onStop unbinds the service or the connection reports a
     * disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
     * while the first bind is still pending; onStop clears it along with serviceBound.
     */
    private boolean serviceBindingRequested = false;
    private boolean cacheServiceBound = false;
    /**
     * When true, the next service connection or adapter refresh that has no auto-play track starts
     * the playlist at track 0, and then the flag is cleared.
     */
    private boolean playlistLoadPending = false;

    // For SetRingtoneService
    private boolean ringtoneEnabled = false;
    /**
     * These three flags gate both the context-menu entries that onCreateTrackContextMenu adds and
     * the handlers in onContextItemSelected, so an entry that is turned off cannot be acted on
     * either.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the per-track share entry in the context menu; shareAsAction decides
     * whether the toolbar share item is shown as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /* State */

    int selectedIndex = -1;
    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the track index while a
     * permission is being requested; -1 in either means nothing is pending. Each outcome path
     * resets both to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /* Status messages */

    private String statusText;
    private TextView trackTitleView;
    /**
     * A single Toast is reused by showToast, so a new status message replaces the text of the one
     * on screen instead of queueing behind it.
     */
    private Toast statusToast = null;

    /* Seekbar */

    private SeekBar seekBar;
    /**
     * Both time views are looked up lazily by setTotalTime and setCurrentTime and then kept.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;

    // Blinking
    private boolean blinkState = false;
    /**
     * Each tick of the timer flips the current-time view between visible and invisible, which
     * makes it blink while playback is paused. For example, with blinkState false the view is
     * hidden and the flag becomes true, so the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is found only after the first setCurrentTime call, so a tick that comes
            // earlier does nothing.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Stores the display rotation seen in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;

    /* Track info dialog */

    private View trackInfoView;

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it and onPrepareDialog
     * restores it, so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;

    /**
     * These strings hold what the track-info dialog shows. They are saved and restored with the
     * instance state so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose information is being fetched. A non-null value in the saved state tells
     * onCreate that a fetch was in progress when the activity was torn down.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; onDestroy cancels it, and so does cancelling the progress
     * dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose metadata fetch returned null; isNewTrackInfoUrl compares against
     * it so that the same stream is not fetched again. It is volatile so that a write made on one
     * thread is seen by others.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * True while the track-info dialog should be on screen; the dialog's OK button and its cancel
     * listener both set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * A background cache check that onStop cancels and clears.
     */
    private CacheRefreshTask cacheTask;

    /**
     * refreshMenuItem exists only when needRefreshAction kept the refresh item in the menu.
     * startProgressWhenReady records a refresh animation requested before the menu existed, so
     * that onCreateOptionsMenu can start it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /* Playlist */

    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager (loaded from a saved file or
     * expanded) rather than being built directly from resource arrays; it decides what onRestart
     * and onStop do.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The track to start automatically, taken from the launching intent; -1 means none. It is used
     * once the service and the playlist are both ready, and reset afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingActionHelper;

    /**
     * Tint colours for the controls; applyToolbarColors recomputes them from the toolbar theme or
     * from a given foreground colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Read again from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* Analytics event name */

    private static String getEventName() {
        // Lower-casing "Audio" gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39482_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39482_activity_title);

        // The controls come from a ViewStub. Setting the inflated id to NO_ID leaves the id
        // declared in the inflated layout in place instead of overriding it.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control is optional: a view missing from the layout is skipped, and the rest of
        // the screen still works.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required, since it is used without a null check. Fixed size lets it
        // skip a relayout when the adapter's content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These two locals record whether a track-info dialog was showing or a fetch was running
        // before recreation; either one turns the playlist load below into a load with a maximum
        // age of 0.
        boolean gettingTrackInfo = false;

        // This local shadows the field of the same name; the restored value is copied into the
        // field just below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key names used here must match those written in onSaveInstanceState, or the
            // value is lost across recreation.
            lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text puts the last title back on screen before the service
            // reconnects and updates it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch. On recreation the saved state wins,
        // so a track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No load is pending at creation; a load started below reports back through
        // PlaylistManagerReceiver instead.
        playlistLoadPending = false;

        // If the manager is already loading or expanding, no new request is sent and the result
        // arrives as a broadcast. Only on a fresh launch is the expandable flag worked out again,
        // and the refresh action is shown exactly when the playlist is expandable.
        if (Audio39482_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio39482_track_types,
                                                    R.array.Audio39482_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion runs, the refresh animation starts; it is deferred until the menu
            // exists if refreshMenuItem is still null.
            if (Audio39482_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            // The manager is idle: a playlist that is not expandable is built at once from the
            // four resource arrays with the stored shuffle and repeat modes; an expandable one is
            // loaded from its saved file.
            playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio39482_track_types,
                                                R.array.Audio39482_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                // The path and owner class name match those set in expandPlaylist.
                playlistExpander.path = "Audio39482/playlist_342287_214224_39482";
                Playlist.PlaylistExpander resourceExpander =
                        playlistExpander.addTracks(this,
                                                      R.array.Audio39482_track_files,
                                                      R.array.Audio39482_track_titles,
                                                      R.array.Audio39482_track_descriptions,
                                                      R.array.Audio39482_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The adapter must be refreshed as soon as the playlist exists, because playTrack
                // reads tracks through the adapter.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            } else {
                needRefreshAction = true;
                // The maximum age is normally 24 hours (24 × 3,600,000 = 86,400,000 ms). A maximum
                // age of 0 is passed instead when a track-info dialog was showing or a fetch was
                // in progress.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 3600000L;
                loadPlaylist(maxAgeMillis);
            }
        }

        /* Set this to enable MEDIA volume control */

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the layout reserved for content ads; reloadAds repeats the same
        // call.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The current rotation is stored so it can be compared after a later change.
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the foreground colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The primary colour comes from the argument or, with the -1 sentinel, from the toolbar
     * theme's text colour. The secondary colour is derived from the primary colour and the theme.
     * The primary colour tints the transport buttons, the title and the times; the secondary
     * colour tints the shuffle and repeat indicators in their inactive look.
     */
    private void applyToolbarColors(int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, and primaryColor then keeps its
            // earlier value, which starts as the field's default.
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        } else {
            primaryColor = toolbarForegroundColor;
        }
        // The secondary colour starts equal to the primary one, so without a toolbar theme the
        // active and inactive indicator states look the same.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeColor(this, toolbarThemeId), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(
            int controlsBackgroundColor, int toolbarForegroundColor)
    {
        // -1 leaves the controls' background as it was; any other value is stored and applied to
        // the controls layout.
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            LinearLayout llControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llControlLayout != null) {
                llControlLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        // The toolbar colours are applied in both cases, so a -1 foreground colour still
        // recomputes them from the theme.
        applyToolbarColors(toolbarForegroundColor);
    }

    /**
     * Runs each time the audio service binds. It updates the controls, then brings the activity's
     * playlist and the service's playlist into line, and finally handles a pending auto-play or
     * load.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service object; audioService is null-checked
            // below before it is used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();
            // If this playlist is the one paused in the service, the time display starts blinking
            // again.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // If the service holds a non-empty playlist with the same identity, the activity
            // adopts the service's instance, which carries its current index and order, and points
            // the adapter at it. If the service holds no playlist or an empty one, the activity's
            // playlist is handed over. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlist and service playlist/queue are the same
                        playlist = servicePlaylist;
                        // The service's start position is reset to 0 and auto-resume is turned off
                        // each time the activity hands over or adopts a playlist.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // The requested track is played only when the service is stopped, or paused on a
                // different playlist, so active playback is never cut off. autoPlayTrack is
                // cleared in either case so it acts once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistLoadPending = false;

                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // The indicators show the stored modes, which may differ from the modes of an adopted
            // service playlist.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the last service object.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, the activity calls mergeAndDelete on the shared file
     * "audio_cache.dat" before setCurrentFile selects this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.mergeAndDelete("audio_cache.dat");

            audioCacheService.setCurrentFile("Audio39482_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The helper is dropped together with the service it belonged to.
            pendingActionHelper = null;
        }
    };

    /**
     * Ids of the managed dialogs that showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * share.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A background task that checks each track's cache entry against the files on disk and the
     * service's playback state. The activity field must be set before execute, because
     * doInBackground uses it without a null check.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio39482 activity;

        /* Runs on the UI thread. */

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when an entry changed and the task was not cancelled, such
            // as by onStop.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /* Runs on the UI thread. */

        @Override
        protected final void onCancelled() {
        }

        /* Runs on a background thread. */

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked unless both the playlist and the cache service are present. With
            // an audio service the loop also syncs playback states; without one it only checks
            // files.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching turned off, cacheFileExists is false for every entry, so each entry
                // marked cached is set unsaved and every DOWNLOADED entry is reset to NONE.
                boolean cache = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing is true when the service is playing this playlist. Otherwise an
                    // empty item is used as the current item that each track is compared with.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A cached entry whose file is gone, or whose file name is null or
                                // empty, is marked unsaved.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = cache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName)))
                                            .exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not yet marked cached is marked saved
                                    // when its file exists, and otherwise reset to NONE; both
                                    // cases count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = cache
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setSaved(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries are downloaded, except for
                                // live streams and items that are not downloadable.
                                if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !currentTrack) {
                                        activity.audioCacheService.setState(
                                                fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of the active playlist gets STREAMING, PLAYING or
                            // PAUSED from the service's live status, whether or not it had a cache
                            // entry; when the service is stopped the entry is left unchanged.
                            if (playing && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(
                                            fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no playback state to compare, so only the
                    // file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = cache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(
                                            activity.audioCacheService.getFilePath(cacheItem.fileName)))
                                            .exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = cache
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setSaved(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            // The result is boxed, as the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }
    }

    /**
     * Polls the service position once a second while it plays. The runnable schedules itself again
     * only while isPlaying holds, so it stops after a pause or stop until updatePlaybackControls
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position yet, and the time then
                    // reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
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
     * The handler is created during construction, which takes place on the main thread, so the
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is guarded by both flags, so a bind already requested by playTrack or an
        // earlier start is not repeated.
        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
            // The service is bound with the START action and player type 0 as extras of the bind
            // intent.
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                                                     AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered only while the activity is started; broadcasts sent while
        // it is stopped are missed, which is why the controls are refreshed at the end of onStart.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are synced with whatever changed while the activity was stopped;
        // audioService may still be the instance from before onStop.
        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed here. An EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a 24-hour maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39482_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600000L);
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

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and the playlist's player state are saved every time the activity
        // loses focus, not only when it stops.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so a
        // second request is not sent while one of those is running.
        if (playlistExpandable) {
            if (!Audio39482_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling with interruption stops the cache loop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregistering here pairs with the registration in onStart; the field is nulled so that
        // onStart registers a fresh receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again. A null trackTitleView also
        // makes updatePlaybackControls rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Stopping the animation also clears startProgressWhenReady, so no deferred animation
        // survives the stop.
        stopRefreshAnimation();
        // The blinking restarts from onServiceConnected once onStart binds the service again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The time view is left visible, because the blink timer may have stopped while it was
        // hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback no longer shows a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(saveState);
        // The item is stored only while a fetch is running; its presence tells onCreate that a
        // fetch was in progress.
        if (trackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadTrackInfoUrl);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists; otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackTitle);
        saveState.putString("TrackInfoAlbum", trackAlbum);
        saveState.putString("TrackInfoArtist", trackArtist);
        saveState.putString("TrackInfoYear", trackYear);
        saveState.putString("TrackInfoShoutcast", trackShoutcast);
        saveState.putString("TrackInfoDescription", trackDescription);

        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* Playlist menu */

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // A bare playlist with the path, modes and owner class is placed in the manager, then an
        // EXPAND request is sent that names the four resource arrays and the output file and asks
        // the manager to save after expanding. The result arrives as PLAYLIST_EXPANDED or as an
        // ERROR broadcast.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.action.EXPAND",
                                           null,
                                           getApplicationContext(),
                                           Audio39482_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio39482/playlist_342287_214224_39482";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The manager's current playlist is set before startService sends the EXPAND request.
        Audio39482_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39482_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39482_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39482_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39482_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39482_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later swaps the playlist into it, restores the
     * list position, and then runs a pending auto-play or pending load when both the playlist and
     * the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter field holds a PlaylistAdapter whenever it is set, since this method is the
        // only place that sets it.
        RecyclerView.Adapter oldadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (oldadapter == null) {
            PlaylistAdapter playlistAdapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio39482);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) oldadapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The list position saved by savePlaybackState (key "listIndex", default 0) is restored
        // through the per-activity preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Playback starts only when the service is stopped, or paused on another playlist.
                // For example, if the service is paused on this same playlist, startPlayback is
                // false and the paused position is kept.
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean startPlayback;

                if (audioService.isStopped()) {
                    startPlayback = true;
                } else if (audioService.isPaused()) {
                    startPlayback = !playingPlaylist;
                } else {
                    startPlayback = false;
                }

                if (startPlayback) {
                    playTrack(autoPlayTrack);
                }

                // The auto-play track is consumed whether or not playback started, so it fires at
                // most once.
                autoPlayTrack = -1;

            } else if (playlistLoadPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean startPlayback;

                if (audioService.isStopped()) {
                    startPlayback = true;
                } else if (audioService.isPaused() && !playingPlaylist) {
                    startPlayback = true;
                } else {
                    startPlayback = false;
                }

                if (startPlayback) {
                    playTrack(0);
                }
            } else {
                // With neither an auto-play track nor a pending load there is nothing to start,
                // and the pending flag is left as it is.
                return;
            }
            // Reached only after one of the two start branches; with a null playlist or service
            // neither branch runs.
            playlistLoadPending = false;
        }
    }

    /**
     * Called when a track in the list is clicked.
     *
     * @param index index of selected item
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative positions such as -1 are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getEventName();
        String screenName = getString(R.string.Audio39482_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39482");
    }

    /**
     * Moves the playlist's current index, reads the track through the adapter, and, if the service
     * exists, hands it the playlist and sends a play request with the track index. The request
     * goes through startService, so it does not depend on the activity staying bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // If the adapter or the item is missing, nothing is sent, although the playlist's index
        // has already been moved.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(
                                                    audioService.getPlayAction(),
                                                    null,
                                                    Audio39482.this,
                                                    audioService.getClass());
                intent.putExtra(
                                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                                                    index);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackControls write the
                // new track's title.
                trackTitleView = null;
                // If the service is not bound yet, it is bound with the same play intent;
                // otherwise the controls are refreshed now.
                if (!serviceBound) {
                    serviceBindingRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes go to this named preferences file. The list position goes to
        // getPreferences, the file kept for this activity.
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores the
     * mode's enum name under REPEAT_MODE. commit writes synchronously. A toast appears only when a
     * message is given, and the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and the service's playlist, updates the
     * indicator, and stores the mode under PLAYLIST_MODE. Choosing SEQUENTIAL changes only the
     * mode field and does not reorder anything here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String statusMessage)
    {
        Playlist servicePlaylist;
        servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports an order
                // different from the activity's playlist; when the activity has no playlist it is
                // always shuffled.
                boolean reshuffleService = (playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true);
                if (reshuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // The stored name falls back to OFF. Enum.valueOf throws IllegalArgumentException for
            // a stored name that is not a RepeatMode constant. The chain of fallbacks below runs
            // only when the preferences object is null.
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Works like getRepeatMode, with SEQUENTIAL as the default and a fallback chain of
            // playlist, then service, then SEQUENTIAL.
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. RecyclerView.NO_POSITION (-1), for example on
            // an empty list, is stored as 0 so that scrollToPosition gets a valid start.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are stored only when a playlist exists;
                    // otherwise only the list position is written.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either shown as an always-visible action with its own icon or removed
        // from the menu.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be refreshed. A refresh animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The radio items are checked to match the stored modes, so the menu reflects changes made
        // through the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                MenuItem shuffleModeItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off item is the default if the switch matches no case.
                int found = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        found = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        found = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        found = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(found);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them in the return statement.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat items act only when a playlist exists; otherwise handled stays false and
            // the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh: {
                // The list position is saved before the refresh, since the adapter is repopulated
                // once the expansion finishes.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getString(R.string.Audio39482_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39482");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;

            // This item always shows the no-current-track message and goes no further.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text is chosen in order: the service's now-playing text, with the stream
            // URL added for a remote item; then the display text of the playlist's current item;
            // then a label looked up by selectedIndex.
            case R.id.share:
                String nowPlayingText = "";
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    // Empty text and the no-track placeholder are discarded so that the next
                    // fallback can apply.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    } else {
                        nowPlayingText = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // For example, with the now-playing text "Song" formatted by listening_to and
                    // a remote item, the text becomes that formatted string, a space, and the
                    // item's URI.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackDescription = getTrackDisplayText(audioItem);
                }
                String shareText;
                if (nowPlayingText.length() > 0) {
                    shareText = nowPlayingText;
                } else if (trackDescription.length() > 0) {
                    shareText = trackDescription;
                } else {
                    String title = AudioLabels.getLabel(this, selectedIndex);
                    shareText = getString(R.string.listening_to, title);
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);
                handled = true;
                break;
        }
        // The base class sees the item only when this method did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both objects exist and the service is playing this playlist. Controls,
     * receivers and context actions use this check to leave another playlist's playback alone.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Every entry uses the track index as its item id and a number as its group: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes the
     * same numbers.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, since hasPhoneService is false on a device
        // with no phone type.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 is passed on to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // The track is recorded and the progress dialog shown; onPrepareDialog starts the
            // actual fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Setting a sound needs the write-settings permission first. If it is granted, the
            // storage check follows at once; otherwise a dialog leads to the system settings
            // screen.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, index);
                    } else {
                        checkWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, index);
                    } else {
                        checkWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, index);
                    } else {
                        checkWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares one track's display text. If that text is empty, the label for selectedIndex
            // is used, and a toast reports a missing item or playlist.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getTrackDisplayText(audioItem);
                            if (shareText.length() == 0) {
                                String title = AudioLabels.getLabel(this, selectedIndex);
                                shareText = getString(R.string.listening_to, title);
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Downloads a track and plays it once the download ends. A PLAY intent for the audio
            // service, carrying the track index, player type, playlist id, manager prefix, title
            // and a pending playlist-reload intent, is wrapped in a PendingIntent and passed to
            // the cache service, either directly or through a DOWNLOAD intent when the service is
            // unbound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Extras
                        // are not part of PendingIntent matching, so callbacks for different
                        // tracks would otherwise share one PendingIntent.
                        final int CALLBACK_ID_AUTOPLAY = IdGenerator.next();
                        final Playlist CALLBACK_ARG_LOAD = playlist;
                        String baseName = audioItem.title;
                        final String CALLBACK_ARG_TITLE = baseName;
                        Intent callbackIntent =
                                new Intent(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                        null,
                                        Audio39482.this,
                                        AudioService.class);
                        callbackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                        callbackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                        if (CALLBACK_ARG_LOAD != null) {
                            callbackIntent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                    CALLBACK_ARG_LOAD.id);
                        }

                        callbackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39482_PlaylistManager.getActionPrefix());
                        if (CALLBACK_ARG_TITLE != null && !CALLBACK_ARG_TITLE.isEmpty()) {
                            callbackIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE",
                                    CALLBACK_ARG_TITLE);
                        }
                        {
                            Intent loadIntent = Audio39482_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio39482_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0);
                            callbackIntent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                        }
                        PendingIntent CALLBACK =
                                PendingIntent.getService(
                                        Audio39482.this,
                                        CALLBACK_ID_AUTOPLAY,
                                        callbackIntent,
                                        0);
                        if (CALLBACK != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, CALLBACK);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                                                       null,
                                                                       getApplicationContext(),
                                                                       AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        CALLBACK);
                                startService(intent);
                            }
                            String eventName = getEventName();
                            String screenName = getString(R.string.Audio39482_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39482");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without auto-play, and only for downloadable tracks that are not live
            // streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadUrl(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: {
                playTrack(index);
                String eventName = getEventName();
                String screenName = getString(R.string.Audio39482_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39482");
            }
            break;

            case 15: {
                playTrack(index);
                String eventName = getEventName();
                String screenName = getString(R.string.Audio39482_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39482");
            }
            break;

            // Pause, stop (below) and restart act only when the index is the current track of the
            // service's active playlist, so another playlist's playback is left alone.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The current track is sought back to 0 and its stored progress reset. Any other track
            // only has its stored progress reset, which needs the cache service. The list is
            // redrawn when either happened.
            case 18: {
                boolean invalidateItem;
                invalidateItem = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        invalidateItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        invalidateItem = true;
                    }
                    if (invalidateItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached file of a track, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(fromUri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", fromUri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed.
        return true;
    }

    /**
     * Records the pending request, then either asks for storage permission or, if it is already
     * granted, sets the sound at once. The request code is the sound type (1 to 3), which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingPermissionGroup = type;
        pendingPermissionItem = index;
        // When the user has denied the permission before, a rationale dialog comes first and the
        // system request is sent only from its positive button.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionGroup, which
                                        // checkStoragePermissionAndSet set to the type a moment
                                        // before.
                                        ActivityCompat.requestPermissions(
                                                Audio39482.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // The permission is already granted: pendingPermissionItem was just set to index, so
            // the chosen track is used. The pending state is then cleared.
            switch (type) {
                case 1:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by which; the cancel listener
        // covers dismissal by back press or outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types from checkStoragePermissionAndSet. A result
        // array can be empty when the request was interrupted, so its length is checked first.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending state is cleared after every result, granted or not.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    private void checkWriteSettingsPermission(int type, int index) {
        // The system screen for this package's write-settings permission is opened with request
        // code 50, and onActivityResult continues the chain when the user returns.
        pendingPermissionGroup = type;
        pendingPermissionItem = index;
        // Explain to the user why we need to write settings
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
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
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        canWrite = true;
        // Before API 23 the permission was granted at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /* Toolbar menu */

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is stored in startProgressWhenReady, and
        // onCreateOptionsMenu starts the animation once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /* Update track info */

    private void showTrackInfo(
                final AudioItem item,
                final StreamMetadata metadata)
    {
            // The fetch is over, so the task and item are cleared before the dialog swap is
            // posted; the posted runnable runs on the UI thread whatever thread the callback came
            // from.
            trackInfoTask = null;
            trackInfoItem = null;

            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // Null or empty metadata shows only the item title with no status section.
                        // empty() is compared by reference.
                        if (metadata == null ||
                                    metadata == StreamMetadata.empty()) {
                                trackTitle = item.title;
                                trackShoutcast = "";
                        } else {
                                String lineSeparator = System.getProperty("line.separator");
                                // With a song title, the title becomes the item title, two line
                                // separators, then the song title.
                                if (metadata.getSongTitle().length() > 0) {
                                    trackTitle = item.title +   lineSeparator +
                                                         lineSeparator +
                                                         metadata.getSongTitle();
                                } else {
                                    trackTitle = item.title;
                                }
                                // The status block has one line each for online or offline (by
                                // whether status is non-zero), current and unique listeners, peak
                                // listeners, maximum listeners and bitrate.
                                trackShoutcast =
                                            getString((metadata.status != 0) ? R.string.metadata_status_online :
                                                                              R.string.metadata_status_offline) +
                                                    lineSeparator +
                                                    getString(R.string.metadata_current_listeners,
                                                                      metadata.currentListeners,
                                                                      metadata.uniqueListeners) +
                                                    lineSeparator +
                                                    getString(R.string.metadata_peak_listeners,
                                                                      metadata.peakListeners) +
                                                    lineSeparator +
                                                    getString(R.string.metadata_max_listeners,
                                                                      metadata.maxListeners) +
                                                    lineSeparator +
                                                    getString(R.string.metadata_bitrate,
                                                                      metadata.bitrate);
                        }

                        // Streams have no artist, album or year, so those sections are cleared and
                        // onPrepareDialog hides them.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        // The label depends on isNewTrackInfoUrl. A fetch that returned null has
                        // already stored its URL as the last bad one, so it is reported under the
                        // second label.
                        if (isNewTrackInfoUrl(item.uri)) {
                            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        } else {
                            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                        }
                    }

                });
            }
    }


    private boolean isNewTrackInfoUrl(String url) {
        boolean isNewUrl;
        isNewUrl = true;
        // Returns false for a null URL or for the URL of the last failed fetch; any other URL
        // counts as new.
        if (url == null || url.equals(lastBadTrackInfoUrl)) {
            isNewUrl = false;
        }
        return isNewUrl;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog
        // fills them in each time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                                            .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                           new AlertDialog.Builder(this);
                dialog = builder
                                 .setTitle(R.string.track_info_dialog_title)
                                 .setView(trackInfoView)

                                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog,
                                                         int whichButton) {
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
                dialog = new ProgressDialog(this);

                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

               // Cancelling aborts the running fetch and removes the dialog so that the next show
               // builds a fresh one; without a task, nothing more is done here.
               progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The dialog is filled only while showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the no-title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider line and text only when its string is non-empty; otherwise all
                // three are hidden.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so that it runs after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Preparing this dialog starts the fetch for trackInfoItem: live streams fetch
                // stream metadata, assets read from a file descriptor, and other items read
                // metadata from their URI.
                final AudioItem audioItem = trackInfoItem;
                // A missing item shows an error and removes the dialog in a posted runnable, which
                // runs after the current show completes.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                              Audio39482.this,
                                              R.string.error_could_not_get_selected_item,
                                              Toast.LENGTH_LONG)
                                      .show();
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                // A stream that failed last time is not fetched again; the dialog shows with empty
                // metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener cb;
                        cb = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                // Remember the stream whose status page could not be read
                                if (metadata == null) {
                                    lastBadTrackInfoUrl = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // The task is stored before execute so that cancelling the progress dialog
                        // or destroying the activity can stop it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                                cb);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    MetadataCallback cb;
                    cb = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata m)
                        {
                            // An empty or missing title falls back to the item title; the other
                            // tags are used as given, and the stream-status text is cleared.
                            final String title = m.title, album = m.album, artist = m.artist, year = m.year;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                            trackAlbum = album;
                            trackArtist = artist;
                            trackYear = year;
                            trackShoutcast = "";
                            trackDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            if (handler != null) {
                                // The progress dialog is replaced by the info dialog on the UI
                                // thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetFetchTask = new AssetInfoTask(cb);
                        trackInfoTask = assetFetchTask;
                        try {
                            String fromUri = audioItem.uri;
                            // A non-empty playlist folder is put in front of the asset path. For
                            // example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            String folderUri = playlist != null ? playlist.folder : null;
                            if (folderUri != null && !"".equals(folderUri)) {
                                fromUri = folderUri + "/" + fromUri;
                            }
                            assetFetchTask.execute(
                                    Audio39482.this.getAssets().openFd(fromUri));
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                      Audio39482.this,
                                                      R.string.error_could_not_get_selected_item,
                                                      Toast.LENGTH_LONG)
                                              .show();
                                         removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileFetchTask = new FileMetadataTask(cb);
                        trackInfoTask = fileFetchTask;
                        fileFetchTask.execute(audioItem.uri);
                    }
                }
                break;
            }
        }
    }

    /* Activity result */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Request code 50 is the write-settings screen opened in checkWriteSettingsPermission. The
        // permission is checked again directly, and if granted, the chain goes on to the storage
        // check for the pending track; otherwise the pending state is cleared.
        if (requestCode == 50) {
            boolean canWrite;
            canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    checkStoragePermissionAndSet(pendingPermissionGroup,
                            pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /* Set ringtone */

    private boolean hasPhoneService() {
        boolean wifiOnly;
        wifiOnly = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service. For example, a tablet that
        // reports PHONE_TYPE_NONE keeps wifiOnly true, and the method returns false.
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            wifiOnly = false;
        }
        return !wifiOnly;
    }

    /**
     * Sends a track to SetRingtoneService once every check passes: external storage mounted,
     * playlist present, valid index, not a live stream, and telephony available for a ringtone.
     * Each failed check shows a toast instead.
     */
    private void setAsSound(int index, int soundType) {
        // Checks if the media is available.
        boolean mExternalStorageAvailable;
        mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }

        if (mExternalStorageAvailable) {
            AudioItem audioItem = null;
            // A null playlist returns at once; an invalid index leaves audioItem null and leads to
            // the could-not-get-item toast.
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String mediaTypeName = getMediaTypeName(soundType);
                    CharSequence msg = getString(R.string.unable_to_set_live_stream,
                            mediaTypeName);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService()) {
                    if (soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
                // The playlist folder is sent along so that the service can resolve a relative
                // track path.
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaTypeName = getMediaTypeName(soundType);
            CharSequence msg = getString(R.string.unable_to_set_no_external_storage,
                    mediaTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getMediaTypeName(int soundType) {
        // Only the three RingtoneManager types have names; any other value throws, and setAsSound
        // passes only those three.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds the share text for a track: the title followed by any non-empty artist, album and
     * year in parentheses, separated by commas, then the URI for a remote item, all wrapped in
     * listening_to. For example, title "Intro" with only album "Live" gives "Intro (Live)".
     * Without a title, the URI alone is used.
     */
    private String getTrackDisplayText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String extra1 = audioItem.artist;
                String extra2 = audioItem.album;
                String extra3 = audioItem.year;
                boolean hasExtra1 = (extra1 != null && extra1.length() > 0);
                boolean hasExtra2 = (extra2 != null && extra2.length() > 0);
                boolean hasExtra3 = (extra3 != null && extra3.length() > 0);
                if (hasExtra1 || hasExtra2 || hasExtra3) {
                    title += " (";
                    if (hasExtra1) {
                        title += extra1;
                        if (hasExtra2) {
                            title += ", " + extra2;
                        }
                        if (hasExtra3) {
                            title += ", " + extra3;
                        }
                    } else if (hasExtra2) {
                        title += extra2;
                        if (hasExtra3) {
                            title += ", " + extra3;
                        }
                    } else if (hasExtra3) {
                        title += extra3;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                // With neither title nor URI, listening_to is formatted with an empty string.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /* View event listener */

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts it at the playlist's current index.
        // Previous and next go through the service only when this playlist is active, and
        // otherwise move the local cursor. The shuffle and repeat indicators cycle through their
        // modes.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                                                                         Audio39482.this,
                                                                         audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String screenName = getString(R.string.Audio39482_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39482");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                                                    audioService.getPauseAction(),
                                                    null,
                                                    Audio39482.this,
                                                    audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                                                    audioService.getStopAction(),
                                                    null,
                                                    Audio39482.this,
                                                    audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(
                                                    audioService.getPreviousAction(),
                                                    null,
                                                    Audio39482.this,
                                                    audioService.getClass()));
            } else {
                // When this playlist is not active, only the playlist's own cursor moves and the
                // list is redrawn; nothing plays.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(
                                                    audioService.getNextAction(),
                                                    null,
                                                                                      Audio39482.this,
                                                                                      audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String statusMessage = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(shuffleMode, statusMessage);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String statusMessage = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(shuffleMode, statusMessage);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String statusMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, statusMessage);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    statusMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, statusMessage);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    statusMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, statusMessage);
                    break;
            }
        }
    }

    /* View updater */

    private void updatePlaybackControls() {
        // The seek bar is looked up again on each call, because onStop clears it. When this
        // playlist is not active, the controls are reset to zero with the no-track title;
        // otherwise the duration, title, position and total time come from the service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Despite its name, startTitleBlink stops the blinking and leaves the time view
                // visible.
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so positions from getPosition
                    // and seekTo use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when none is cached, none was set, or the
                    // placeholder is showing, so a title from a now-playing broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Polling starts only while the service plays; progressUpdater then keeps
                    // itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A listener is installed on every call. Only changes made by the user seek, and
                // only while this playlist is still active; the time text follows the user's drag
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar s, int pos, boolean fromuser) {
                        if (fromuser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while the service is playing this playlist; in every
        // other case the play button is shown.
        boolean isActiveLibrary = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActiveLibrary) {
                playButton.setVisibility(View.GONE); // During playback
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActiveLibrary) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Resources resources = getResources();
            // SHUFFLE is tinted with the primary colour. SEQUENTIAL, and any other value through
            // the default label, resets the icon and uses the secondary colour.
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Resources resources = getResources();
            // ONE_TRACK gets its own icon; ALL_TRACKS and ONE_TRACK use the primary colour, while
            // OFF and any other value use the secondary colour.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                                                           resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                                                           resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                                                           resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                                                           ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                                                           resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String statusMessage) {
        // Null or empty messages are ignored, which is how callers that pass null suppress the
        // toast.
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText) {
        // The text is stored even when the view is missing, because onSaveInstanceState and the
        // placeholder checks read statusText.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void startTitleBlink() {
        // Only when both the timer and the view exist is the timer stopped and the time view made
        // visible again.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file with the given maximum age; it replies
        // with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which leads to an expansion) or ERROR.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.action.LOAD",
                                           null,
                                           this,
                                           Audio39482_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39482_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.action.SAVE",
                                           null,
                                           this,
                                           Audio39482_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39482_playlist.json");
        // The playlist to save is placed in the manager before the SAVE request is sent.
        Audio39482_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the service's current track and state over to a newly loaded playlist
     * and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's playlist equals the activity's, the new playlist is handed over
                // with only the player state copied. If it differs and does not share the new
                // playlist's identity, the service is playing something else and the method
                // returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for in the new playlist, first as an
                    // item and then by URI. For example, if index 4 no longer matches and the item
                    // is found at 6, the new current index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1 and is not applied, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that the saved state and the list match what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /* Audio service broadcast receiver */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist, so events from
         * another playlist do not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateType =
                        intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateType);
                switch (state) {
                    // While preparing, the new title is shown with the pause button, the blinking
                    // stops, and the time is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A stop resets the time and shows the play button. The title is cleared
                    // unless it is already the placeholder or unset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress polling.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // A pause shows the play button and starts the time view blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // The list is redrawn after any state change so that the row states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as the no-track placeholder. With the service stopped, a
                // real title is cleared and the placeholder is kept.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                                  audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcome broadcasts are received, and neither changes the screen.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Does nothing
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
                // Does nothing
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the activity's playlist with the
            // manager's, reapply the stored modes, sync the service and refresh the list. Only the
            // loaded case saves the playlist afterwards. PLAYLIST_NOT_LOADED starts an expansion.
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingPlayist = false;
                if (audioService != null) {
                    // This check runs against the old playlist, before it is replaced: the service
                    // takes the new playlist when it holds none or holds the one being replaced.
                    playingPlayist = (audioService.getPlaylist() == null ||
                                                         audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio39482_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes replace whatever modes the loaded file carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // playingPlayist can be true only when audioService was non-null, so the calls
                    // below are safe from null.
                    if (playingPlayist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();
                    // If this playlist is paused in the service, the time display starts blinking
                    // again.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action))
            {
                // When no saved playlist could be loaded, it is built by expansion instead.
                expandPlaylist();

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action))
            {
                // Same steps as the loaded case, but without saving, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean playingPlayist = false;
                if (audioService != null) {
                    playingPlayist = (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio39482_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlayist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops whether or not a playlist arrived.
                stopRefreshAnimation();

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; a present one must name a PlaylistStatus constant,
                // or valueOf throws.
                String statusName = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    // Only an expansion error stops the refresh animation; load and save errors
                    // change nothing on screen.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                }
            }
        }
    }

}
