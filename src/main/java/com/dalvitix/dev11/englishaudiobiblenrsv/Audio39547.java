/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and forwards play, pause, seek, shuffle and repeat commands to a bound
 * AudioService. Playback state comes back as local broadcasts handled by AudioServiceReceiver, and
 * PlaylistManagerReceiver swaps in the playlists that Audio39547_PlaylistManager loads, expands or
 * saves as a separate service. onStart binds AudioService and AudioCacheService and registers the
 * receivers, and onStop undoes each of these, so service, cacheService and the receivers are only
 * usable between those two calls. The service may connect before or after the playlist arrives, so
 * auto play and playlist hand-over are checked both in refreshAdapter and in onServiceConnected.
 * Track info dialogs, setting a track as ringtone, notification or alarm sound behind a two-step
 * permission flow, and sharing all work on items of the current playlist, while the shuffle and
 * repeat choices persist in shared preferences.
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
 * Audio39547 activity<br/>
 * Audio playlist activity with media player controls.<br/>
 */
public class Audio39547 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackClickListener {
    private static boolean sFirstRun = true;

    /**
     * Static helper instance
     */
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

    /**
     * Returns whether ads are enabled for this activity
     *
     * @return boolean True to enable ads.
     */
    @Override
    protected final boolean isAdEnabled() {
        // Use helper method to read ad preference for this activity location
        return sHelper.isEnabled(this, "none");
    }

    /**
     * Returns array of activity class names for indexing
     *
     * @return String[] The array of activity class names
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns activity title for Search
     *
     * @return String The activity title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39547_activity_title);
    }

    /**
     * Sets the activity layout
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs in a fixed order: base setup, player controls, the list view, restore of saved
        // dialog and spinner state, then either an asynchronous playlist load or a playlist built
        // here from resource arrays. showingTrackInfoPending collects whether a track info dialog
        // was open or its fetch was still running when state was saved, and it decides the maximum
        // age passed to loadPlaylist below.
        super.onCreate(savedInstanceState);
        boolean showingTrackInfoPending = false;

        // broadcastManager must be set here, before onStart, because onStart registers all three
        // receivers on it and onStop unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setActivityTitle(R.string.Audio39547_activity_title);

        // Inflate and set up the music player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is optional; without it the screen simply has no player controls and every
        // later lookup of a control returns null, which each method checks. With View.NO_ID the
        // inflated root keeps whatever id the music_controls layout gives it instead of taking a
        // new one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // Hide the stub if inflate returned null
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the media player controls
        if (playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        // playButton and pauseButton are kept in fields because setPlayPauseVisible toggles them
        // on every playback state change; the prev, next, shuffle and repeat buttons only need
        // this activity as their click listener, so they stay local.
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler has no null check, so the audio_main layout must contain R.id.recycler;
        // refreshAdapter, playTrack and the receivers all reach the adapter through playlistView.
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(layoutManager);

        // Initialize playlist from saved state
        if (savedInstanceState != null) {
            // Check whether track info was showing when activity saved instance state
            showingTrackInfoPending = savedInstanceState.getBoolean(PREFS_SHOWING_TRACK_INFO);
            // showingTrackInfo restores the flag itself, while showingTrackInfoPending also turns
            // true when a metadata fetch was still running, that is when pendingItem was saved.
            // Either case makes the playlist load below pass a maximum age of 0 instead of one
            // day.
            this.showingTrackInfo = showingTrackInfoPending;
            lastBadHtml = savedInstanceState.getString(PREFS_LAST_BAD_7HTML_URL);
            // The system re-creates managed dialogs after recreation, so the progress dialog is
            // shown again and onPrepareDialog reads this pendingItem to start the metadata fetch
            // once more.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(PREFS_GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                showingTrackInfoPending = true;
            }
            this.trackTitle = savedInstanceState.getString(PREFS_TRACK_INFO_TITLE);
            this.trackAlbum = savedInstanceState.getString(PREFS_TRACK_INFO_ALBUM);
            this.trackArtist = savedInstanceState.getString(PREFS_TRACK_INFO_ARTIST);
            this.trackYear = savedInstanceState.getString(PREFS_TRACK_INFO_YEAR);
            this.trackShoutcast = savedInstanceState.getString(PREFS_TRACK_INFO_SHOUTCAST);
            this.trackDescription = savedInstanceState.getString(PREFS_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(PREFS_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(PREFS_STATUS_TEXT);
            // statusText is the last title shown in the controls; writing it back at once avoids
            // an empty title until the service connects and sends new text.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // startProgressPending carries a spinner request that was made before the options menu
            // existed; onCreateOptionsMenu starts the spinner when it sees the flag.
            this.startProgressPending = savedInstanceState.getBoolean(PREFS_START_PROGRESS_PENDING);
            this.needRefreshAction = savedInstanceState.getBoolean(PREFS_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PREFS_PLAYLIST_IS_EXPANDABLE);
        }

        // Get intent values
        Intent intent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack. After recreation autoPlayTrack stays at its -1
        // field default, so a rotation does not start the track again. -1 means no auto play;
        // refreshAdapter or onServiceConnected plays the index once both playlist and service are
        // there.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager service is already loading or expanding, no new job is started here and
        // the result arrives later as a PlaylistManagerReceiver broadcast. Otherwise an expandable
        // playlist is loaded from its saved JSON file by the manager, and any other playlist is
        // built here directly from the four track resource arrays.
        if (!Audio39547_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39547_track_types, R.array.Audio39547_track_files);

            // Start task to load or expand playlist as appropriate
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the usual maximum age of the saved playlist file. With
                // a track info dialog showing or pending, 0 is passed as the maximum age instead;
                // the manager decides what that age means for its file.
                long timeout = showingTrackInfo || showingTrackInfoPending ? 0L : 86400000L;
                loadPlaylist(timeout);
            } else {
                // Build the playlist from arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path string is used in expandPlaylist; both builders should stay in
                // step so they describe the same playlist.
                builder.path = "Audio39547/playlist_342287_214224_39547";
                // addTracks returns the builder, which is why the result is assigned back. The
                // four arrays are read by matching index, one entry per track.
                builder = builder.addTracks(this, R.array.Audio39547_track_files, R.array.Audio39547_track_titles, R.array.Audio39547_track_descriptions, R.array.Audio39547_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the persisted preferences through getShuffleMode
                // and getRepeatMode, so a newly built playlist starts in the last mode the user
                // chose.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                // The service is usually not connected yet at this point, so refreshAdapter only
                // attaches the adapter and restores the scroll; auto play then runs from
                // onServiceConnected.
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch the saved state did not supply playlistExpandable, so it is
                // computed here even though the manager is busy; needRefreshAction mirrors it so
                // the menu keeps its refresh action for expandable playlists only.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39547_track_types, R.array.Audio39547_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Playlist manager is loading or expanding
            if (Audio39547_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the spinner; a plain load in progress leaves it off,
                // matching expandPlaylist, which is the only caller that starts it besides the
                // menu.
                startRefreshSpinner();
            }
        }

        // Set the volume rocker to adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the control color from the toolbar theme instead of an
        // explicit accent.
        applyThemeColors(-1);
    }

    /**
     * Applies theme colors to the player controls.
     *
     * @param accentColor int The control color, or -1 to use the toolbar theme.
     */
    private void applyThemeColors(final int accentColor) {
        // -1 is the sentinel for deriving the color from the theme: accentColor becomes the text
        // color of the toolbar theme, and when no toolbar theme is set (themeResId 0) accentColor
        // keeps its earlier value, first the field default. tintColor is then derived from the
        // accent for the shuffle and repeat indicators, which updateShuffleIcon and
        // updateRepeatIcon switch back to accentColor when a mode is on.
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // Without a toolbar theme tintColor simply equals accentColor, so the indicators look the
        // same whether a mode is on or off.
        this.tintColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeResId), this.accentColor);
        }

        // The control ids belong to ImageButtons, which are ImageViews, so the casts hold; SRC_IN
        // tints the icon pixels only and keeps their transparency.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView)findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(this.accentColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.accentColor);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.accentColor);
        }
    }

    /**
     * Applies colors to the activity
     *
     * @param primaryColor int The primary color or -1 to keep the current one.
     * @param accentColor  int The accent color or -1 for the theme default.
     */
    @Override
    protected final void applyThemeColors(final int primaryColor, final int accentColor) {
        // primaryColor -1 leaves the control bar background as it is; accentColor is passed on
        // unchanged, so -1 there again means the toolbar theme color.
        if (primaryColor != -1) {
            this.barColor = primaryColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.barColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Returns event key
     *
     * @return String The event key
     */
    private static String getEventKey() {
        // Lower-cases "Audio" and appends the suffix, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the activity is becoming visible to the user
     */
    @Override
    protected void onStart() {
        // Each step has a guard so that repeated onStart calls without an onStop do not bind or
        // register twice; onStop undoes every step in the same groups.
        super.onStart();

        // Get player type from preferences
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Pre-bind to the service to keep it running.
        // Avoid Service not registered exceptions when doing multiple binds/unbinds by using serviceBound and bindRequested
        if (!this.serviceBound && !this.bindRequested) {
            // bindRequested is set before bindService because serviceBound only turns true later
            // in onServiceConnected; without it a second onStart before the connection arrives
            // would bind once more.
            this.bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound turns true in cacheConnection.onServiceConnected; until then cacheService
            // is null and the context menu falls back to starting AudioCacheService with intents.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        // Create listener for AudioService broadcasts
        if (audioReceiver == null) {
            // Local broadcasts only reach receivers in this app's process. The filter lists the
            // five actions that AudioServiceReceiver.onReceive tells apart.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Create listener for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            // Registers for both outcomes of SetRingtoneService, which setAsRingtone starts.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Create listener for PlaylistManager broadcasts
        if (this.playlistReceiver == null) {
            // These actions carry this activity's own prefix, so broadcasts from managers of other
            // playlists are not received here.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Get player controls
        this.refreshPlayerControls();
    }

    /**
     * Called after onStop when the current activity is being redisplayed to the user
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
        // again and SAVED reloads the file with a one-day maximum age; any other status leaves the
        // current playlist as it is.
        super.onRestart();

        // Reload playlist if needed
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39547_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long timeout = 86400000L;
                this.loadPlaylist(timeout);
            }
        }
    }

    /**
     * Called when the activity will start interacting with the user
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the user taps the Back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the system is about to start resuming another activity
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the activity leaves the
        // foreground, so refreshAdapter can restore the scroll in the next instance even if onStop
        // never runs.
        this.savePlaylistState();
        // retainingConfig is true only between onRetainCustomNonConfigurationInstance and the next
        // onPause.
        this.retainingConfig = false;
    }

    /**
     * Reloads the content ad
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Load content ad
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is no longer visible to the user
     */
    @Override
    protected void onStop() {
        // The steps below come in groups that mirror onStart: save the playlist, cancel the cache
        // task, unbind both services, unregister the receivers, then drop cached views and the
        // spinner.
        super.onStop();

        // Save the playlist so that shuffle state is kept
        if (this.playlistExpandable && !Audio39547_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding; expandPlaylist asks the
            // manager to save after expanding through the SAVE_AFTER_EXPANDING extra.
            this.savePlaylistAsync();
        }

        if (this.refreshTask != null) {
            // cancel(true) also interrupts the worker thread; CacheRefreshTask checks
            // isCancelled() in each pass of its loops and stops early.
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }
        // Avoid Service not registered exceptions when doing multiple binds/unbinds by using serviceBound and bindRequested
        if (this.serviceBound) {
            // Both flags are cleared together so the next onStart binds again; unbinding without a
            // binding would throw an IllegalArgumentException, which the serviceBound check
            // avoids.
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(cacheConnection);
            this.cacheBound = false;
        }
        // Unregister broadcast receivers
        if (this.audioReceiver != null) {
            // Each receiver field is set to null after unregistering so the null checks in onStart
            // create and register a fresh one.
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar are dropped so they are looked up again; titleView being
        // null also makes refreshPlayerControls rewrite the title from the service on the next
        // start.
        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshSpinner();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Cancels a metadata fetch still in flight. onSaveInstanceState runs before this, so the
        // pendingItem cleared here has already been saved for a new instance to fetch again.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.service = null;
        // The blink timer is stopped before the base class tears down, so its runnable does not
        // keep changing currentTimeView.
        this.blinkHandler.stop();
        super.onDestroy();
    }

    /**
     * Called by the system, as part of destroying an activity due to a configuration change, when it is known that a new instance of the activity will immediately be created for the new configuration
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only during a configuration change; onPause clears it again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate; changing
     * one key without the other silently loses that value across recreation.
     */
    private static final String PREFS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREFS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREFS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREFS_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREFS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREFS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREFS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREFS_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREFS_LAST_BAD_7HTML_URL = "LastBad7Html";
    private static final String PREFS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREFS_STATUS_TEXT = "StatusText";
    private static final String PREFS_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String PREFS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREFS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything written here is read back in onCreate, except the scroll offset, which
        // onPrepareDialog applies when the restored track info dialog is shown.
        super.onSaveInstanceState(outState);
        // Save AudioItem to fetch metadata for after device rotation
        if (this.pendingItem != null) {
            // Written only while a metadata fetch is running; onCreate treats its presence as a
            // pending track info dialog.
            outState.putParcelable(PREFS_GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(PREFS_LAST_BAD_7HTML_URL, this.lastBadHtml);
        outState.putBoolean(PREFS_SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is not written and onCreate reads the default of 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(PREFS_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(PREFS_TRACK_INFO_TITLE, this.trackTitle);
        outState.putString(PREFS_TRACK_INFO_ALBUM, this.trackAlbum);
        outState.putString(PREFS_TRACK_INFO_ARTIST, this.trackArtist);
        outState.putString(PREFS_TRACK_INFO_YEAR, this.trackYear);
        outState.putString(PREFS_TRACK_INFO_SHOUTCAST, this.trackShoutcast);
        outState.putString(PREFS_TRACK_INFO_DESCRIPTION, this.trackDescription);

        outState.putBoolean(PREFS_START_PROGRESS_PENDING, this.startProgressPending);
        outState.putBoolean(PREFS_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PREFS_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        outState.putString(PREFS_STATUS_TEXT, this.statusText);
    }

    /**
     * Called after onStart() when an activity is being re-initialized from a previously saved state, given here in savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expand the playlist - overwrite existing playlist
     */
    private void expandPlaylist() {
        // The manager receives the resource ids of the four track arrays rather than the tracks
        // themselves, plus the file name to write afterwards. The result returns as
        // PLAYLIST_EXPANDED to PlaylistManagerReceiver, which stops the spinner started here.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39547_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio39547/playlist_342287_214224_39547";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The built playlist carries only path, modes and owner, with no tracks added; it is
        // handed to the manager statically because an Intent extra cannot carry it.
        Playlist playlist = builder.build();
        Audio39547_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39547_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39547_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39547_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39547_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39547_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Refresh the adapter used by RecyclerView to display the playlist
     */
    private void refreshAdapter() {
        // Creates the adapter once and afterwards only swaps its playlist, restores the saved
        // scroll position, and then runs any auto play that was waiting for both playlist and
        // service.
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            // The activity passes itself three times: as context and as both track listener
            // interfaces it implements, so row clicks reach onTrackClick and long presses reach
            // onCreateTrackContextMenu.
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39547));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Restore last list scroll position if available
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // PREFS_LIST_INDEX is written by savePlaylistState in the per-activity preferences; 0
            // when it was never saved, which scrolls to the top.
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play needs both the playlist and the service; whichever arrives last runs it, and
        // onServiceConnected holds the other half of this check.
        if (this.playlist == null || this.service == null) {
            return;
        }
        // An explicit AutoPlayTrack index wins over autoPlayPending, which plays from track 0. The
        // track starts only when the service is stopped, or paused on a different playlist.
        // Example: service paused on this same playlist and autoPlayTrack 2, so nothing plays, yet
        // the index is still reset to -1.
        if (this.autoPlayTrack >= 0) {
            boolean serviceIsOurs = this.playlist.isSamePlaylist(service.getPlaylist());
            if (this.service.isStopped() || (this.service.isPaused() && !serviceIsOurs)) {
                this.playTrack(this.autoPlayTrack);
            }
            // Both flags are cleared whether or not a track started, so auto play is attempted
            // once only.
            this.autoPlayTrack = -1;
            this.autoPlayPending = false;
        } else if (this.autoPlayPending) {
            boolean serviceIsOurs = this.playlist.isSamePlaylist(service.getPlaylist());
            if (this.service.isStopped() || (this.service.isPaused() && !serviceIsOurs)) {
                this.playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Called when an item in the playlist is clicked
     *
     * @param position The position of the item that was clicked.
     */
    @Override
    public final void onTrackClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored and nothing is
        // recorded.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventKey();
        getString(R.string.Audio39547_activity_title);
        // The analytics event is recorded after playback has been requested.
        Analytics.trackEvent("Audio", "Play", "Audio39547");
    }

    /**
     * Play a track from the playlist
     *
     * @param index int The index of the track to play.
     */
    private void playTrack(final int index) {
        // The playlist index is moved first, then the item at the same index is read from the
        // adapter. When the adapter has no item there, nothing is sent to the service, though the
        // index stays changed.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        // Without a connected service the call only moves the current index; a later Play tap then
        // starts from it.
        if (this.service != null) {
            // The service is pointed at this playlist before the play intent is sent, so
            // TRACK_INDEX refers to this playlist's order.
            this.service.setPlaylist(this.playlist);
            this.service.startPosition = 0;
            this.service.setAutoResume(false);

            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(intent);

            // titleView is dropped so the next refreshPlayerControls takes the title from the
            // service again.
            this.titleView = null;

            // Bind to the service if we aren't already
            if (!this.serviceBound) {
                // When not yet bound, the same play intent is used for the binding, and
                // onServiceConnected then refreshes the controls; when bound, the controls are
                // refreshed right away.
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerControls();
            }
        }
    }

    /**
     * Returns the activity SharedPreferences object
     * Uses name com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity, MODE_PRIVATE
     *
     * @return SharedPreferences The SharedPreferences object.
     */
    private SharedPreferences getActivityPrefs() {
        // Uses a fixed file name rather than getPreferences, so the REPEAT_MODE and PLAYLIST_MODE
        // keys are shared by every activity that opens the same preference file, while the list
        // index from savePlaylistState stays per activity.
        return this.getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets repeat mode and updates playlist, service, preferences, and indicator icon.
     *
     * @param mode RepeatMode The mode to set.
     * @param toast String A text description of the mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
        // Order: service, playlist field, indicator, then the stored preference, so getRepeatMode
        // called from any later code returns the new mode. Either service or playlist may be null;
        // the preference is written in every case.
        if (this.service != null) {
            this.service.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getActivityPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("REPEAT_MODE", mode.name());
            // commit writes the preference file before returning, on the main thread.
            editor.commit();
        }

        // Menu callers pass null and get no toast; the indicator button passes text describing the
        // new mode.
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Sets shuffle mode and updates playlist, service, preferences, and indicator icon.
     *
     * @param mode ShuffleMode
     * @param toast String Toast text
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
        // Switching to SEQUENTIAL only changes the mode field here; any reordering back to the
        // original order is left to Playlist.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }

        Playlist serviceList = null;
        if (this.service != null) {
            serviceList = this.service.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // Shuffle the service playlist unless it is the one already shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = this.getActivityPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            // The shuffle mode is stored under PLAYLIST_MODE, the key getShuffleMode reads.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Returns repeat mode from preferences, playlist, or service
     *
     * @return RepeatMode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference nearly always decides: its default OFF is used when the key is
        // missing, so mode stays null only when getActivityPrefs returns null. valueOf throws
        // IllegalArgumentException if the stored text is not a RepeatMode constant name, for
        // example after a constant is renamed.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = this.getActivityPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // If preference is null get from playlist or set default
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.service != null) {
                mode = this.service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns shuffle mode from preferences, playlist, or service
     *
     * @return ShuffleMode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Works like getRepeatMode with SEQUENTIAL as the default; a stored text that is not a
        // ShuffleMode constant name makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = this.getActivityPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // If preference is null get from playlist or set default
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.service != null) {
                mode = this.service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Persists current playlist info to preferences
     */
    private void savePlaylistState() {
        int index = 0;
        if (this.layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION (-1), for instance when no row
            // fits fully on screen, becomes 0 so refreshAdapter scrolls to the top instead of to
            // an invalid row.
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    // Save location of current item in playlist
                    if (playlist != null) {
                        // Player state and current index are written together with the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the menu from the menu resource file
     *
     * @param menu The options menu in which to place items
     * @return True to display the menu, false to not display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh items are removed when disabled. refreshMenuItem is kept only when the
        // playlist can be refreshed, so startRefreshSpinner can expand it later; a spinner
        // requested before the menu existed is started here through startProgressPending.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            // Get reference to the refresh action item
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // If pending go ahead and set the ActionView item progress spinner now
            if (this.startProgressPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Prepare the options menu before it is shown
     *
     * @param menu Menu The menu to prepare.
     * @return boolean True for the menu to be displayed, false to not display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the menu item selected state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Check marks are set from the stored modes each time the menu opens, so they match
        // changes made with the on-screen shuffle and repeat buttons.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int id = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options item selection event handler
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // true if item selected was handled by the activity, else process by passing to super.onOptionsItemSelected
        boolean handled;
        // The switch sets handled; when it is false the item goes on to
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast and starts nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the list state for restoring after re-expanding
                this.savePlaylistState();
                // Expand this playlist asynchronously
                this.expandPlaylist();
                getEventKey();
                getString(R.string.Audio39547_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39547");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a loaded playlist; without one they are left to the base
                // class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Text is chosen in order: the service's now playing text when it is not the
                // no_track placeholder, followed by the URI of a remote item; else the playlist's
                // current item through buildListeningText; else the AudioLabels label for
                // currentIndex. Example: now playing "Psalm 1" with remote URI U gives the
                // listening_to text for "Psalm 1", a space, then U.
                String info = "";
                // Prefer the track the service is playing
                if (this.service != null && this.service.hasTrack()) {
                    String nowPlaying = this.service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(Audio39547.this.getString(R.string.no_track))) {
                        info = Audio39547.this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.service.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    info = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String text = info.length() == 0
                        ? Audio39547.this.getString(R.string.listening_to, AudioLabels.getLabel(this, this.currentIndex))
                        : info;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled is false, so the selection also goes on to super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.service != null) {
                    // Stop is sent without checking which playlist the service plays.
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // super only runs when nothing above handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns whether the AudioService is playing this activity's playlist
     *
     * @return boolean True if the playlists match; else false.
     */
    private boolean isPlayingOurPlaylist() {
        // False whenever the service is unbound or the playlist is not yet loaded; otherwise the
        // playlists are compared with isSamePlaylist.
        boolean isOurs = false;
        if (this.service != null && this.playlist != null) {
            isOurs = this.playlist.isSamePlaylist(service.getPlaylist());
        }
        return isOurs;
    }

    /**
     * Called when a context menu is being created
     *
     * @param menu     The context menu in which to place items.
     * @param position int The index of the playlist item.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Each menu item's id is the track position and its group id names the action, and
        // onContextItemSelected reads both back. With the field defaults only track info and share
        // are added; track info also needs a non-null item.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        String title = null;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            title = audioItem.title;
            menu.setHeaderTitle(title);
            menu.add(CONTEXT_MENU_TRACK_INFO_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Use a context menu for long press options
     *
     * @param item The menu item that was selected.
     * @return boolean True to consume the selection, false to allow normal processing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Get item index from item id
        final int index = item.getItemId();

        // Items without a track position are left to the base class.
        if (index == -1) return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case CONTEXT_MENU_TRACK_INFO_ITEM_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Save AudioItem to fetch metadata for after device rotation
                        this.pendingItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog step starts the
                        // metadata fetch for pendingItem.
                        this.showDialog(3);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE_ITEM_GROUP_ID:
                if (this.ringtoneEnabled) {
                    // Two steps: without the write settings permission the user is first sent to
                    // the Settings screen, and onActivityResult resumes with the storage step; the
                    // action and track travel in permissionRequestType and permissionRequestTrack.
                    if (canWriteSettings()) {
                        this.requestStoragePermission(CONTEXT_MENU_RINGTONE_ITEM_GROUP_ID, index);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ITEM_GROUP_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_ITEM_GROUP_ID:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(CONTEXT_MENU_NOTIFICATION_ITEM_GROUP_ID, index);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_ITEM_GROUP_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_ITEM_GROUP_ID:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(CONTEXT_MENU_ALARM_ITEM_GROUP_ID, index);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_MENU_ALARM_ITEM_GROUP_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_ITEM_GROUP_ID:
                if (this.shareEnabled) {
                    // intent stays null on any failure, and a toast explains it instead of
                    // starting a share.
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            String info = this.buildListeningText(item2);
                            if (info.length() == 0) {
                                // With no text from the item, the fallback label is looked up for
                                // currentIndex rather than for the selected index.
                                info = getString(R.string.listening_to, AudioLabels.getLabel(this, this.currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_DOWNLOADED_ITEM_GROUP_ID:
                // Download the item and play it when the download finishes
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntent.getService returns the existing token for an equal intent
                        // and request code, and extras do not count toward that equality, so
                        // distinct codes keep one track's play request from reusing another's.
                        int requestCode = IdGenerator.next();

                        String title = audioItem.title;
                        Playlist pendingPlaylist = this.playlist;
                        // Create intent to play audio
                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        // Set extra with playlist id
                        if (pendingPlaylist != null) {
                            // The extras identify the playlist, its manager and its file, so
                            // AudioService can load the list itself; the load intent points at
                            // Audio39547_playlist.json, the same file loadPlaylist and
                            // savePlaylistAsync use.
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        // Set extra with parent playlist manager
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", Audio39547_PlaylistManager.getActionPrefix());

                        // Set extra with title of track
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                        }

                        // Set extra with intent for loading the playlist
                        Intent loadIntent = Audio39547_PlaylistManager.createLoadIntent(this, "Audio39547_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same play PendingIntent with AUTOPLAY true.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getString(R.string.Audio39547_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39547");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_ITEM_GROUP_ID:
                // Start download of file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    // Only downloadable items that are not live streams are fetched; others are
                    // ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadUrl(audioItem.uri);
                        } else {
                            intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM_GROUP_ID:
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_ITEM_GROUP_ID: {
                // Plays through playTrack just like a row tap, with the same analytics event.
                this.playTrack(index);
                getEventKey();
                getString(R.string.Audio39547_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39547");
            }
                break;
            case CONTEXT_MENU_PLAY_STREAM_ITEM_GROUP_ID: {
                this.playTrack(index);
                getEventKey();
                getString(R.string.Audio39547_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39547");
            }
                break;
            case CONTEXT_MENU_PAUSE_ITEM_GROUP_ID:
                // Pauses only when the service plays this playlist and the chosen row is its
                // current track; otherwise nothing happens.
                if (this.service != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.service.startPosition = 0;
                    this.service.setAutoResume(false);
                    startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP_ITEM_GROUP_ID:
                if (this.service != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.service.startPosition = 0;
                    this.service.setAutoResume(false);
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                break;
            case CONTEXT_MENU_RESTART_ITEM_GROUP_ID:
                // The playing track is sought to 0 and its stored progress reset; any other track
                // only gets its stored progress reset, which needs the cache service. The list
                // redraws only when one of those happened.
                if (this.service != null && this.playlist != null) {
                    boolean restarted = false;
                    if (this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.service.startPosition = 0;
                        this.service.setAutoResume(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        restarted = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_ITEM_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            // Deletes the cached copy through the bound service, or starts
                            // AudioCacheService with a DELETE intent when not bound.
                            this.cacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group consumes the selection, even when its action found nothing to do.
        return true;
    }

    /**
     * -1 means no request pending. The type is one of the ringtone, notification or alarm group
     * ids, which also serve as the request code for requestPermissions; the track is the playlist
     * index to use once permission is granted.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    /**
     * Requests the external storage permission, then sets the track as ringtone, notification or alarm sound.
     * Shows a dialog with explanation first if shouldShowRequestPermissionRationale returns true.
     *
     * @param type  int One of the context menu group ids for ringtone, notification or alarm.
     * @param track int The index of the track in the playlist.
     */
    private void requestStoragePermission(int type, int track) {
        // Stored before any check so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult all know which track and action are pending.
        this.permissionRequestType = type;
        this.permissionRequestTrack = track;
        String permissionStr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionStr) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the user denied the permission before without choosing
            // not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStr)) {
                // Show dialog with permission explanation before asking again
                final String rationaleStr = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, not the type parameter, as request code; both
                                // hold the same value until one of the listeners clears it.
                                ActivityCompat.requestPermissions(Audio39547.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showPermissionDialog(rationaleStr, clickListener, cancelListener);
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the action runs now, and the pending fields are cleared
            // at once because no callback will follow.
            switch (type) {
                case CONTEXT_MENU_RINGTONE_ITEM_GROUP_ID:
                    this.setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_ITEM_GROUP_ID:
                    this.setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_ITEM_GROUP_ID:
                    this.setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear permission request type and track
            this.permissionRequestType = -1;
            this.permissionRequestTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; dismissing with Back
     * goes to the cancel listener, so every way out clears or continues the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The request code is the context menu group id passed to requestPermissions, so 1, 2 and 3
     * select ringtone, notification and alarm. An empty grantResults array means the request was
     * interrupted and is treated as a denial. The pending fields are cleared in every branch,
     * including codes this activity did not send.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ITEM_GROUP_ID:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_ITEM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_ITEM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear permission request type and track after action or failure
        this.permissionRequestType = -1;
        this.permissionRequestTrack = -1;
    }

    /**
     * Asks the user to grant the write settings permission in the Settings screen.
     *
     * @param type  int One of the context menu group ids for ringtone, notification or alarm.
     * @param track int The index of the track in the playlist.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // The chosen action and track are stored first; onActivityResult reads them when the user
        // comes back from the Settings screen.
        this.permissionRequestType = type;
        this.permissionRequestTrack = track;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch Settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must match the application id, or the Settings screen
                        // does not open on this app's entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        // The result comes back to onActivityResult with
                        // REQUEST_CODE_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Returns whether the application-specific write settings permission is granted.
     *
     * @return boolean True if permitted.
     */
    private boolean canWriteSettings() {
        // Below API 23 (M) this permission is granted at install time, so the method returns true
        // there.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Shows a dialog with the selected track name and metadata.
     *
     * @param audioItem   AudioItem The AudioItem to show info for.
     * @param newMetadata StreamMetadata The metadata to use for info.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata newMetadata) {
        // Work on views and dialogs is posted to handler, which was created on the main thread
        // with the activity, so this method may be called from the fetch listener on any thread.
        // The fetch fields are cleared first so a later cancel or save finds nothing pending.
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of dismissing it, so
                    // onCreateDialog builds a fresh one next time.
                    removeDialog(3);

                    // The empty case is found by comparing references with the shared
                    // StreamMetadata.empty() instance.
                    if (newMetadata != null && newMetadata != StreamMetadata.empty()) {
                        // Build metadata info with shoutcast info
                        String newline = System.getProperty("line.separator");
                        // Create title with current streaming info
                        if (newMetadata.getSongTitle().length() > 0) {
                            // Example: item title "Station A" and song title "Hymn" give "Station
                            // A", two line breaks, then "Hymn".
                            trackTitle = audioItem.title + newline + newline + newMetadata.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        // The status text is online when status is non-zero, followed by
                        // listener counts, peak, maximum and bitrate, each on its own line.
                        trackShoutcast = getString(newMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, newMetadata.currentListeners, newMetadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, newMetadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, newMetadata.maxListeners) + newline + getString(R.string.metadata_bitrate, newMetadata.bitrate);
                    } else {
                        // Metadata not found or unable to retrieve
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared so values left from an earlier file track
                    // do not appear; the dialog hides every empty section.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The analytics label compares against lastBadHtml, which the fetch listener
                    // has already updated, so a fetch that returned nothing, or a skipped fetch of
                    // a known failing URL, is counted as invalid.
                    showDialog(2);
                    if (isNewTrack(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * The contents of the track info dialog; each is saved in the instance state bundle and read
     * back in onCreate, so the dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; null when no fetch is running.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose fetch returned no metadata, or null after a success; volatile
     * because the fetch listener may write it on a worker thread.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URL other than the last failing one. Example: after "u1" failed,
     * isNewTrack("u1") is false and "u2" is true; a null URL is always false.
     */
    private boolean isNewTrack(String url) {
        if (url != null && !url.equals(this.lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the track info and progress dialogs.
     *
     * @param id int The dialog ID.
     * @return Dialog The dialog box to be displayed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while its data is
        // fetched; other ids go to the base class.
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position. It is inflated with no parent because the dialog supplies
                // one.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Both ways of closing clear the flag, so a later recreation does not
                        // restore a dialog the user dismissed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Only a running task is cancelled; the progress dialog is then discarded
                        // so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    /**
     * Fills the track info dialog, or starts fetching the track info for the progress dialog.
     *
     * @param id     int The dialog ID.
     * @param dialog Dialog The dialog to populate.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing. For dialog 2 it fills the view from the track fields; for
        // dialog 3 it starts the fetch that later replaces the progress dialog with dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section, artist, album, year, stream status and description, shows its
            // heading, divider and text only when its value is non-empty and hides all three
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv;
                View line;
                View heading;
                TextView text;

                tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        tv.setText(this.trackTitle);
                    } else {
                        // An empty or null title shows the no-title text instead of a blank line.
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's views have been laid
                        // out. It is only restored when a description exists, because the
                        // description section is the one holding the text that scrolls.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks one of three fetches: a live stream is queried with MetadataFetchTask, unless
            // its URL failed last time; an asset is read with AssetInfoTask; any other item with
            // FileMetadataTask. Each ends in showTrackInfo, dialog 2 or a toast.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // HTTP stream: try to fetch from 7.html
                    if (this.isNewTrack(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                if (metadata != null && metadata != StreamMetadata.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    // Remember the URL that gave no metadata
                                    lastBadHtml = audioItem.uri;
                                }

                                // Show track info no matter what
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.infoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    } else {
                        // A URL that failed last time is not queried again; the dialog opens at
                        // once with empty metadata.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    // Define the file information fetch listener
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadata(final TrackMetadata audioInfo) {
                            // The fetch fields are cleared as soon as a result arrives, before the
                            // posted UI work runs.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (audioInfo != null) {
                                            // Set track title from playlist item or, if not available, from file metadata
                                            if (audioItem.title != null && audioItem.title.length() > 0) {
                                                trackTitle = audioItem.title;
                                            } else {
                                                trackTitle = audioInfo.title;
                                            }

                                            trackArtist = audioInfo.artist;
                                            trackAlbum = audioInfo.album;
                                            trackYear = audioInfo.year;
                                            trackDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                            Analytics.trackEvent("Audio", "Show Track Info", "Valid info");
                                        } else {
                                            // Without metadata no dialog opens; a short toast
                                            // shows the title, or no_info when the title is empty.
                                            String title = audioItem.title;
                                            if (title != null && !title.isEmpty()) {
                                                Toast.makeText(Audio39547.this.getApplicationContext(), title, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(Audio39547.this.getApplicationContext(), R.string.no_info, Toast.LENGTH_SHORT).show();
                                            }
                                            Analytics.trackEvent("Audio", "Show Track Info", "No metadata");
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Start asset or file info task
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.infoTask = assetInfoTask;

                        try {
                            String filename = audioItem.uri;
                            // The playlist folder, when set, prefixes the asset name. Example:
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder uses "a.mp3" alone.
                            String prefix = this.playlist != null ? this.playlist.folder : null;
                            String path = filename;
                            if (prefix != null && !"".equals(prefix)) {
                                path = prefix + "/" + path;
                            }
                            // openFd throws for an asset that is missing or stored compressed,
                            // which lands in the catch below and ends with the no-metadata toast.
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String title = audioItem.title;
                                        if (title != null && !title.isEmpty()) {
                                            Toast.makeText(Audio39547.this.getApplicationContext(), title, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(Audio39547.this.getApplicationContext(), R.string.no_info, Toast.LENGTH_SHORT).show();
                                        }
                                        Analytics.trackEvent("Audio", "Show Track Info", "No metadata");
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileInfoTask = new FileMetadataTask(listener);
                        this.infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // Reached when the progress dialog is shown without a pending item; it is removed
                // again and an error toast is shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio39547.this.getApplicationContext(), Audio39547.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Called after return from the Settings screen to attempt the pending operation again
     *
     * @param requestCode int The request code.
     * @param resultCode  int The result code.
     * @param data        Intent The result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the permission is checked again directly. If it is now granted
        // and a request is pending, the flow continues with the storage permission step.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.permissionRequestType != -1 && this.permissionRequestTrack != -1) {
                        this.requestStoragePermission(this.permissionRequestType, this.permissionRequestTrack);
                    }
                } else {
                    // Clear permission request type and track
                    this.permissionRequestType = -1;
                    this.permissionRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns whether the device has phone service
     *
     * @return boolean True unless the device reports no phone type.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the selected track as the ringtone, notification sound, or alarm sound.
     *
     * @param position int The index of the track in the playlist.
     * @param type     int One of the RingtoneManager type constants specifying the type of ringtone to set.
     */
    private void setAsRingtone(int position, int type) {
        // Checks run in order: storage mounted, item found, not a live stream, phone service for
        // the ringtone type; the first failure shows a toast and returns. SetRingtoneService does
        // the work, and its outcome arrives at SetRingtoneReceiver.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Cannot write to external storage, don't attempt to set as ringtone
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getMediaTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Get reference to the selected audio item and check that it is non-null
        AudioItem selectedItem = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                selectedItem = this.playlist.getItem(position);
            }
            if (selectedItem == null) {
                // Error getting item in list: display info to user and quit
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // Error getting playlist: display info to user and quit
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // A stream cannot be set as ringtone
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getMediaTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone needs phone service
        if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set ringtone with the AudioItem selected
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", selectedItem);
        // playlist is non-null here, because a null playlist returned above.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Returns display name for media type
     *
     * @param type int One of the RingtoneManager type constants.
     * @return String Display name of media type specified by type.
     */
    private String getMediaTypeName(int type) {
        // Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share message using the format for {@link R.string#listening_to listening_to} resource.
     *
     * @param audioItem AudioItem The AudioItem to use for the message.
     * @return String The share message.
     */
    private String buildListeningText(final AudioItem audioItem) {
        // Builds "title (album, year, artist)" with only the non-empty parts, appends " " and the
        // URI for remote items, and wraps the result in listening_to. Example: title "Track A",
        // album "Book", empty year, artist "Reader" gives "Track A (Book, Reader)". The artist
        // value is held in a variable named shoutcast.
        String info = "";
        AudioItem item = audioItem;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String shoutcast = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasYear || hasShoutcast) {
                    // Build the format "Title (album, year, shoutcast)"
                    info = title + " (";
                    if (hasAlbum) {
                        info = info + album;
                        if (hasYear) info = info + ", " + year;
                        if (hasShoutcast) info = info + ", " + shoutcast;
                    } else if (hasYear) {
                        info = info + year;
                        if (hasShoutcast) info = info + ", " + shoutcast;
                    } else if (hasShoutcast) {
                        info = info + shoutcast;
                    }
                    info = info + ")";
                } else {
                    info = title;
                }
                // Append the url
                if (item.isRemote()) {
                    // The guard on length is always met here, because a non-empty title was
                    // required to reach this point.
                    info = (info.length() > 0) ? info + " " : info;
                    info += item.uri;
                }
            } else {
                // No title: use the url alone
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Control button clicks
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Take appropriate action for each action item clicked
        if (view != null) {
            // Each control id maps to one action; a view with another id is ignored.
            int id = view.getId();
            if (id == R.id.play) {
                // Play switches the service to this playlist and starts the current track, or
                // track 0 when there is no playlist, without first checking what the service was
                // playing.
                if (this.service != null) {
                    this.service.setPlaylist(this.playlist);
                    this.service.startPosition = 0;
                    Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    // Play the current track if available
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", ((this.playlist != null) ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio39547_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39547");
                }
            } else if (id == R.id.pause) {
                if (this.service != null) {
                    startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track;
                // otherwise only the list's current index moves and the rows redraw, without
                // starting playback.
                if (this.isPlayingOurPlaylist()) {
                    // We are originating the playback: use the service
                    startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances only while it plays this playlist;
                // otherwise the index moves with a MANUAL advance reason.
                if (this.isPlayingOurPlaylist()) {
                    // We are originating the playback: use the service
                    startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle between sequential and shuffle
                String toast;
                // The toggle reads the stored mode, not the playlist field, so it matches what the
                // menu check marks show.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    toast = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
                } else {
                    toast = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle off -> one track -> all tracks -> off
                String toast;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. Example: two taps from OFF leave
                // ALL_TRACKS with the repeating_all_songs toast.
                switch (this.getRepeatMode()) {
                    case OFF:
                        toast = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                        break;
                    case ONE_TRACK:
                        toast = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                        break;
                    case ALL_TRACKS:
                        toast = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, toast);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts the actionbar spinner
     */
    private void startRefreshSpinner() {
        // Without the menu item yet, the request is remembered in startProgressPending and
        // onCreateOptionsMenu starts the spinner; expanding the item shows the action view the
        // refresh item declares.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    /**
     * Stops the actionbar spinner
     */
    private void stopRefreshSpinner() {
        // Clears the pending flag even when no menu item exists, so a later menu creation does not
        // start a stale spinner.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Refreshes player controls for current track based on service status
     *
     * <ul>
     * <li>Set play/pause button visibility</li>
     * <li>Set enabled/disabled state of controls</li>
     * <li>Set title text</li>
     * <li>Set current and total time</li>
     * <li>Set seek bar maximum to current track duration</li>
     * <li>Set seek bar progress to current track position</li>
     * </ul>
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up on every call. Controls are live only when the service plays
        // this playlist; in every other case, including an unbound service, they show the stopped
        // state.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.service != null && this.isPlayingOurPlaylist()) {
                // Enable the seek bar
                this.seekBar.setEnabled(true);
                if (this.service.hasTrack()) {
                    // Must update the max before changing the progress so the amount of the bar filled is correct
                    this.seekBar.setMax(this.service.getDuration());
                    // Set title
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.service.getNowPlayingText());
                    }
                    // Set current time and update seekbar progress
                    int currentPosition = this.service.getPosition();
                    // -1 means the service has no position yet; the bar and time then show 0:00.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    // Set total time
                    int totalDuration = this.service.getDuration();
                    if (totalDuration != -1) {
                        this.setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    // Start the progress updates while playing
                    if (this.service.isPlaying()) {
                        // Starts the once-per-second progressUpdater, which keeps reposting itself
                        // while the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Only changes made by the user seek,
                // and the playlist check is repeated at drag time because the service may have
                // switched playlists since setup.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek to this position in this playlist
                        if (fromUser && service != null) {
                            if (isPlayingOurPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Set play/pause button visibility
                this.setPlayPauseVisible(this.service.isPlaying());
            } else {
                // Can't control another playlist - show stopped state
                this.seekBar.setEnabled(false);
                // Shown when the service is unbound or plays another playlist: controls disabled,
                // times at 0:00, title on the placeholder, and the rows redrawn.
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Loads the playlist with the specified maximum age.
     *
     * @param timeout long The maximum age in milliseconds of the saved playlist.
     */
    private void loadPlaylist(long timeout) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver run expandPlaylist. The maximum age is passed in milliseconds,
        // 86400000 for a day.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.action.LOAD", null, this, Audio39547_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39547_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * Saves the playlist file.
     */
    private void savePlaylistAsync() {
        // Create the Intent and start the playlist manager service
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.action.SAVE", null, this, Audio39547_PlaylistManager.class);
        // The playlist goes to the manager through the static setCurrentPlaylist, not an extra,
        // and must be set before startService.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39547_playlist.json");
        Audio39547_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Sets play/pause button visibility
     *
     * @param isPlaying boolean True to show pause button.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        // The pause button shows only while playing and while the service plays this playlist.
        // Example: another playlist playing shows the play button here.
        boolean show = isPlaying && this.isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates shuffle indicator icon
     *
     * @param mode Playlist.ShuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any
        // other mode reload the shuffle drawable with the dimmer tint.
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates repeat indicator icon
     *
     * @param mode Playlist.RepeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses its own drawable; ALL_TRACKS and OFF share the repeat drawable and differ
        // only in tint.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(Audio39547.this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a Toast with the given text, reusing one Toast instance
     */
    private void showToast(String toastText) {
        // One Toast is reused, so rapid taps replace its text instead of queueing one toast per
        // tap; empty or null text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the total time text
     *
     * @param totalTime String The total time.
     */
    private void setTotalTime(String totalTime) {
        // The view is looked up once and cached; a missing view makes the call do nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the elapsed time text.
     *
     * @param elapsedTime String The elapsed time.
     */
    private void setCurrentTime(String elapsedTime) {
        if (this.currentTimeView == null) {
            // Cached like the total time view; the blink runnable and stopTitleBlink toggle the
            // same cached view.
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(elapsedTime);
        }
    }

    /**
     * Sets currently playing title.
     *
     * @param title The title to display.
     */
    private void setTrackTitle(final String title) {
        // statusText is updated even when the title view is missing, because onSaveInstanceState
        // saves it and the receivers compare it with the no_track placeholder.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Stops the blinking current time.
     * Does nothing if currentTime TextView is null.
     */
    private void stopTitleBlink() {
        // The time is made visible again, because the blink may have stopped while it was hidden.
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startTitleBlink() {
        // Called when playback is paused, from the receivers and the service connection.
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Resets the seek bar and the elapsed time.
     */
    private void resetSeekBar() {
        // Looks the seek bar up again if onStop dropped it, then sets the bar and the time to
        // zero.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Returns whether the cache file with the given name exists.
     *
     * @param fileName String The cache file name.
     * @return boolean True if the file exists.
     */
    private boolean isCacheFilePresent(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file exists on
        // disk; CacheRefreshTask performs the same check inline.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the service, carrying over the current track and playback state
     * when the service plays a playlist with the same id.
     *
     * @param newPlaylist Playlist The playlist to hand over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. If the service holds a playlist of another id, it is
        // left alone and nothing is handed over. For the same id held as a separate object, the
        // current track is carried over: the service's list index is kept when it still points at
        // the service's current item; otherwise the current item is looked up in newPlaylist,
        // first by identity, then by URI. Example: service index -1 and current item at URI U,
        // found at 2 in newPlaylist, so index 2 is set.
        if (this.service != null && newPlaylist != null) {
            Playlist servicePlaylist = this.service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int listIndex = servicePlaylist.getCurrentIndex();
                    if (listIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(listIndex), this.service.getCurrentItem())) {
                        // List index is not the current track - look the track up in the new playlist
                        AudioItem currentItem = this.service.getCurrentItem();
                        if (currentItem != null) {
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1) {
                                // Try finding by URL instead
                                listIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, such as -1 when nothing was
                    // found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // Carry over the playback state to the new playlist
                newPlaylist.playerState = this.service.getState();
            }
            this.service.setPlaylist(newPlaylist);
            this.service.startPosition = 0;
        }
    }

    /**
     * Returns the activity analytics category
     *
     * @return String The category.
     */
    @Override
    protected final String getActivityType() {
        // Returns the same category string that the Analytics.trackEvent calls here pass.
        return "Audio";
    }

    /**
     * Overridden with an empty body, so the base class version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inner class for processing audio play, pause, and position changes broadcasts from the {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast, including errors and title changes, is ignored unless the service
            // plays this playlist, so another playlist's state never reaches these controls.
            String action = intent.getAction();
            // Only react to broadcasts while the service plays our playlist
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for text that is not a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // before playback begins.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopTitleBlink();

                        // A stopped service leaves an empty title rather than the last item's
                        // text; the placeholder is kept when it is showing.
                        if (statusText != null && !statusText.equals(Audio39547.this.getString(R.string.no_track))) {
                            // Show empty text instead of a stale item text
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh restarts the seek bar, the title and the progress updater
                        // for the newly playing track.
                        refreshPlayerControls();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        // A paused track makes the elapsed time blink until the state changes.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they show the current track's
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar progress and set elapsed time
                if (seekBar != null) {
                    // The bar and text move only while the seek bar is cached; a missing extra
                    // counts as position 0.
                    int msec = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the title text
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text while the
                // service is stopped, with a real title showing, is replaced by an empty title.
                // Example: stopped service, title "Track A", new text "Track B", so the title
                // becomes empty.
                if (text != null && text.length() != 0) {
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Show empty text instead of a stale item text
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // Update title with the error message
                String stream = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (stream != null) {
                    setTrackTitle(stream);
                }
            }
        }
    }

    /**
     * Inner class for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the cache states of the playlist items on a background thread.
     * Used for updating the list adapter with CacheItem state and the currently playing state.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Parent activity
         */
        Audio39547 activity;

        /**
         * Returns whether any cache state was changed
         *
         * @return Object Boolean.
         */
        @Override
        protected final Object doInBackground(final Object[] parameters) {
            // Reconciles the cache service's records for every playlist item off the main thread:
            // a cached item whose file is gone, or any cached item while caching is off, is marked
            // not saved; a DOWNLOADED item becomes saved or NONE; queued items start downloading
            // when auto download is on; and the play state marks follow the service. Returns true
            // when any record changed. The activity field must be assigned before execute, because
            // every step reads through it.
            boolean result = false;

            // Get settings booleans
            boolean useCache = false;
            boolean canAutoplay = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                useCache = CacheSettings.isCacheEnabled();
                canAutoplay = CacheSettings.isAutoDownloadEnabled();

                String itemUrl = null;
                if (this.activity.service != null) {
                    boolean serviceIsOurs = this.activity.playlist.isSamePlaylist(this.activity.service.getPlaylist());

                    // With the service on another playlist a placeholder item is compared; its
                    // result only matters together with serviceIsOurs, which is false in that
                    // case.
                    AudioItem currentItem = serviceIsOurs ? this.activity.service.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    AudioItem item = null;
                    boolean cacheable = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            itemUrl = item.uri;

                            boolean currentIsOurs = item.isSameAs(currentItem);
                            CacheItem cacheItem;
                            if (this.activity.cacheService.containsItem(itemUrl)) {
                                cacheItem = this.activity.cacheService.getCacheItem(itemUrl);
                                // Verify that the cache file of an available item still exists
                                if (cacheItem.cached) {
                                    cacheable = useCache;
                                    if (cacheable) {
                                        cacheable = this.activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (!cacheable) {
                                        this.activity.cacheService.setSaved(itemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheable = useCache;
                                    if (cacheable) {
                                        cacheable = this.activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (cacheable) {
                                        this.activity.cacheService.setSaved(itemUrl, true);
                                    } else {
                                        this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued downloads start only with auto download enabled and only
                                // for downloadable items that are not live streams.
                                if (canAutoplay && currentState == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadUrl(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!serviceIsOurs || !currentIsOurs)) {
                                    // The item is no longer the one the service plays
                                    this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The item the service plays gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its record as it
                            // was.
                            if (serviceIsOurs && currentIsOurs) {
                                if (this.activity.service.isPlaying()) {
                                    if (this.activity.service.isStreaming()) {
                                        this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (this.activity.service.isPaused()) {
                                    this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states and queued downloads
                    // are not touched.
                    int count = this.activity.playlist.size();
                    AudioItem item = null;
                    boolean cacheable = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            itemUrl = item.uri;
                            CacheItem cacheItem;
                            if (this.activity.cacheService.containsItem(itemUrl)) {
                                cacheItem = this.activity.cacheService.getCacheItem(itemUrl);
                                // Verify that the cache file of an available item still exists
                                if (cacheItem.cached) {
                                    cacheable = useCache;
                                    if (cacheable) {
                                        cacheable = this.activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (!cacheable) {
                                        this.activity.cacheService.setSaved(itemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheable = useCache;
                                    if (cacheable) {
                                        cacheable = this.activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (cacheable) {
                                        this.activity.cacheService.setSaved(itemUrl, true);
                                    } else {
                                        this.activity.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
            return new Boolean(result);
        }

        /**
         * Called when doInBackground completes. Refreshes the list if anything changed.
         *
         * @param result Object The result.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only when some record changed.
            Boolean notified = (Boolean)result;
            if (!this.isCancelled() && notified) {
                if (this.activity.playlistView != null) {
                    RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Inner class for ring tone set/fail broadcasts
     * from the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes are received but change nothing in the activity.
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Inner class for processing playlist manager load, expand and save broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED install the manager's playlist with the stored modes; NOT_LOADED
            // starts an expansion; SAVED needs no action; ERROR stops the spinner only after a
            // failed expansion.
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service is bound and
                // has no playlist or one with the same id as the old list, so it receives the new
                // one.
                boolean serviceWasLoading = Audio39547.this.service != null && (Audio39547.this.service.getPlaylist() == null || Audio39547.this.service.getPlaylist().isSamePlaylist(Audio39547.this.playlist));
                Playlist.RepeatMode repeatMode = Audio39547.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39547.this.getShuffleMode();
                // The manager hands the playlist over statically, the same way expandPlaylist and
                // savePlaylistAsync hand it in.
                Playlist managerPlaylist = Audio39547_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio39547.this.playlist = managerPlaylist;
                    // The stored modes override any modes saved in the playlist file.
                    Audio39547.this.playlist.repeatMode = repeatMode;
                    Audio39547.this.playlist.shuffleMode = shuffleMode;

                    // The service gets the new list before refreshAdapter, so the auto play check
                    // there compares against it.
                    Audio39547.this.syncServicePlaylist(Audio39547.this.playlist);
                    // Refresh the adapter to get the list items for the new playlist
                    Audio39547.this.refreshAdapter();
                    // Update the indicator statuses
                    Audio39547.this.updateShuffleIcon(Audio39547.this.getShuffleMode());
                    Audio39547.this.updateRepeatIcon(Audio39547.this.getRepeatMode());
                    // Save the playlist with the current repeat and shuffle modes
                    Audio39547.this.savePlaylistAsync();
                    if (serviceWasLoading) {
                        Audio39547.this.service.setPlaylist(Audio39547.this.playlist);
                        Audio39547.this.service.startPosition = 0;
                    }
                    Audio39547.this.refreshPlayerControls();
                    if (Audio39547.this.service != null && Audio39547.this.isPlayingOurPlaylist()
                            && Audio39547.this.service.getState() == AudioService.PlaybackState.Paused) {
                        Audio39547.this.startTitleBlink();
                    }
                }
                // LOADED returns early; the other branches fall through to the end of the method.
                return;
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist now
                Audio39547.this.expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except nothing is saved here and the spinner
                // stops even when the manager returned no playlist.
                boolean serviceWasLoading = Audio39547.this.service != null && (Audio39547.this.service.getPlaylist() == null || Audio39547.this.service.getPlaylist().isSamePlaylist(Audio39547.this.playlist));
                Playlist.RepeatMode repeatMode = Audio39547.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39547.this.getShuffleMode();
                Playlist managerPlaylist = Audio39547_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio39547.this.playlist = managerPlaylist;
                    Audio39547.this.playlist.repeatMode = repeatMode;
                    Audio39547.this.playlist.shuffleMode = shuffleMode;

                    Audio39547.this.syncServicePlaylist(Audio39547.this.playlist);
                    // Refresh the adapter to get the list items for the new playlist
                    Audio39547.this.refreshAdapter();
                    // Update the indicator statuses
                    Audio39547.this.updateShuffleIcon(Audio39547.this.getShuffleMode());
                    Audio39547.this.updateRepeatIcon(Audio39547.this.getRepeatMode());
                    if (serviceWasLoading) {
                        Audio39547.this.service.setPlaylist(Audio39547.this.playlist);
                        Audio39547.this.service.startPosition = 0;
                    }
                }
                // Stop the refresh spinner
                Audio39547.this.stopRefreshSpinner();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status does nothing; text that is not a PlaylistStatus constant name
                // makes valueOf throw IllegalArgumentException.
                String status = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus status2 = PlaylistStatus.valueOf(status);
                    switch (status2) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio39547.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The connection for the activity binding to {@link AudioService}.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once bindService completes. It takes the service from the
        // binder's serviceRef, refreshes the controls, reconciles the playlists, runs any waiting
        // auto play and redraws the mode indicators.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Set the service object which allows the rest of the interface to work
            Audio39547.this.service = (AudioService)((ServiceBinder)service).serviceRef.get();
            // serviceBound is set only here; onStop checks it before unbinding.
            Audio39547.this.serviceBound = true;

            // Update the media player controls
            Audio39547.this.refreshPlayerControls();

            // A track left paused on this playlist resumes blinking its time as soon as the
            // connection exists.
            if (Audio39547.this.service != null && isPlayingOurPlaylist() && Audio39547.this.service.getState() == AudioService.PlaybackState.Paused) {
                Audio39547.this.startTitleBlink();
            }

            // If a playlist is loaded inform the AudioService of the playlist
            if (Audio39547.this.playlist != null && Audio39547.this.service != null) {
                Playlist currentPlaylist = Audio39547.this.service.getPlaylist();
                // A service already holding a non-empty playlist with this id keeps it, and the
                // activity and adapter adopt that instance, so both work on one object. A
                // non-empty playlist with another id is left alone; an empty or missing one is
                // replaced by this.playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Audio39547.this.playlist.isSamePlaylist(currentPlaylist)) {
                        // Same playlist id as the service, so use the service's playlist instance
                        Audio39547.this.playlist = currentPlaylist;
                        Audio39547.this.service.startPosition = 0;
                        Audio39547.this.service.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)Audio39547.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Set the activity's playlist to be the service's active playlist
                    Audio39547.this.service.setPlaylist(Audio39547.this.playlist);
                    Audio39547.this.service.startPosition = 0;
                    Audio39547.this.service.setAutoResume(false);
                }

                // Second half of the deferred auto play: refreshAdapter handles it when the
                // playlist arrives after the service, and this handles it when the service
                // connects after the playlist. As in refreshAdapter, the track plays only when the
                // service is stopped, or paused on another playlist. The flags are cleared so the
                // track starts only once.
                if (Audio39547.this.autoPlayTrack >= 0) {
                    if (Audio39547.this.service.isStopped() || (Audio39547.this.service.isPaused()
                            && !Audio39547.this.playlist.isSamePlaylist(Audio39547.this.service.getPlaylist()))) {
                        Audio39547.this.playTrack(Audio39547.this.autoPlayTrack);
                    }
                    Audio39547.this.autoPlayTrack = -1;
                    Audio39547.this.autoPlayPending = false;
                } else if (Audio39547.this.autoPlayPending) {
                    // Unlike the autoPlayTrack branch, this one plays track 0 without checking the
                    // service state.
                    Audio39547.this.playTrack(0);
                    Audio39547.this.autoPlayPending = false;
                }
            }

            // Make sure we are showing the correct icons
            Audio39547.this.updateShuffleIcon(getShuffleMode());
            Audio39547.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only serviceBound is cleared; the service field and bindRequested keep their values.
            Audio39547.this.serviceBound = false;
        }
    };

    /**
     * The connection for the activity binding to {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // cacheBound turns true only here; the context menu actions use cacheService directly
            // from now on.
            Audio39547.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio39547.this.cacheBound = true;

            // Set the data file names
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39547_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            Audio39547.this.cacheBound = false;
            // Any pending metadata loader is dropped together with the binding.
            Audio39547.this.pendingMetadata = null;
        }
    };

    /**
     * Blink timer for showing and hiding the current time
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each run flips currentTimeView between visible and invisible; titleBlinkOn starts false,
        // so the first run hides the time.
        @Override
        public void run() {
            // Alternate between visible and invisible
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
     * serviceBound is true only while connected; bindRequested is true from the bind call on, so
     * onStart does not bind a second time before onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean autoPlayPending;
    /**
     * Used only as the AudioLabels label index when share text has nothing better.
     */
    int currentIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity on the main thread; showTrackInfo and the metadata listeners post
     * their view work to it.
     */
    private final Handler handler = new Handler();
    private MetadataLoader pendingMetadata;
    private AudioService service;
    private AudioCacheService cacheService;

    private Playlist playlist;
    /**
     * -1 means no auto play; otherwise the index read from the launching intent's AutoPlayTrack
     * extra.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches for the context menu and options menu; with these defaults only share and
     * track info appear in the track menu.
     */
    private boolean shareEnabled = true;
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareMenuEnabled = true;
    private Runnable progressUpdater = new Runnable() {
        // Moves the bar and elapsed time to the service's position, then reposts itself after 1000
        // ms while the service plays, so updates stop on their own once playback stops.
        @Override
        public void run() {
            if (Audio39547.this.service != null) {
                SeekBar seekBar = Audio39547.this.seekBar;
                if (seekBar != null) {
                    // Take the playing position from the service
                    final int position = Audio39547.this.service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio39547.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio39547.this.setCurrentTime("0:00");
                    }
                    // Keep updating while the service is playing
                    if (Audio39547.this.service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Views cached by lazy lookups; onStop drops the seek bar and title so they are looked up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;

    /**
     * Key of the saved scroll row in the per-activity preferences.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";

    /**
     * Request code for the Settings screen; onActivityResult uses it to resume the permission
     * flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group ids of the track context menu; the ringtone, notification and alarm ids also serve as
     * permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE_ITEM_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ITEM_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ITEM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ITEM_GROUP_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ITEM_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PLAY_DOWNLOADED_ITEM_GROUP_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ITEM_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM_GROUP_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ITEM_GROUP_ID = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM_ITEM_GROUP_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ITEM_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_ITEM_GROUP_ID = 17;
    private static final int CONTEXT_MENU_RESTART_ITEM_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_ITEM_GROUP_ID = 19;

    /**
     * Last title set through setTrackTitle; saved with the instance state and compared with the
     * no_track placeholder by the receivers.
     */
    private String statusText;

    /**
     * The refresh action while it exists in the options menu; null when the menu has no refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    private Toast toast = null;

    private int barColor;
    /**
     * Starting control colors until applyThemeColors replaces them.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Content view of the track info dialog, set in onCreateDialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is showing; saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the manager, with load, save and refresh, rather than from
     * the resource arrays directly.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask refreshTask;

    private boolean retainingConfig;

    /**
     * True when a spinner was requested before the refresh menu item existed.
     */
    private boolean startProgressPending;

    private int rotation = -1;
    /**
     * Whether the options menu keeps its refresh action; saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Visibility the blink runnable applies on its next run.
     */
    private boolean titleBlinkOn = false;
}
