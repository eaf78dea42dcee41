/*
 * Hosts the track list and player controls for a fixed set of audio tracks, and mirrors the state
 * of a bound AudioService, which does the playback. The Playlist is built at once from four
 * parallel resource arrays, or, when Playlist.isExpandable says so, it is loaded or expanded in
 * the background by Audio39468_PlaylistManager. The manager's answers come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the player and cache services and registers
 * three receivers; onStop saves the playlist and undoes each of those steps, so the two must stay
 * paired. Once the activity and the service agree they hold the same list, they share one Playlist
 * object, and AudioServiceReceiver reacts only while that holds. A long press on a track offers
 * track info, caching and sharing, plus a permission chain (system settings, then storage) before
 * a track is handed to SetRingtoneService.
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
 * Serves as click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, which is why refreshTrackList passes this more than once to the
 * PlaylistAdapter constructor.
 */
public class Audio39468 extends AndromoActivity implements 
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Overrides the base-class layout hook. audio_main must provide the music_controls stub and
     * the R.id.recycler list, because onCreate calls recyclerView.setHasFixedSize without a null
     * check and many later methods call recyclerView.getAdapter() directly.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    //=================================================================================================================
    // access checking

    private static boolean firstLaunch = true;
    /**
     * The field is static, so one helper instance is shared by every instance of this activity;
     * isAdEnabled asks it on each call rather than caching the answer.
     */
    private static AndromoActivity.ActivityHelper accessChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isAdEnabled() {
        return accessChecker.isEnabled(this, "none");
    }

    //-----------------------------------------------------------------------------------------------------------------

    //=================================================================================================================
    // activity lifecycle events

    private int controlsBackgroundColor;

    /**
     * Both tints start as white with alpha 0xdf. applyThemeColors(-1) at the end of onCreate
     * replaces them when the toolbar theme attribute resolves; primary colours the transport
     * buttons and time texts, secondary the idle shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;


    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons, set up the list,
     * restore saved state, read the launch intent, then obtain the playlist either synchronously
     * or through the manager. The playlist step reads showingTrackInfo and the pending track-info
     * flag restored just before it, so the restore has to stay ahead of it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart, which follows onCreate, registers all three receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39468_activity_title);

        // NO_ID keeps whatever id the inflated layout root declares instead of overriding it; if
        // the stub has already been replaced, findViewById returns null here and the whole step is
        // skipped.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; that method also fills them lazily if this lookup found nothing.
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

        // No null check guards these calls, so the list view must exist. A fixed size tells the
        // RecyclerView that adapter changes do not alter its own dimensions, so it need not
        // re-measure itself on each notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was still pending when the state was saved; it then
        // forces the playlist load below to use a maximum age of 0.
        boolean gettingTrackInfo1 = false;
        // Restores the fields that onSaveInstanceState wrote, under the same keys. A restored
        // statusText is pushed back into the title view at once, because the recreated view starts
        // empty.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) gettingTrackInfo1 = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // The auto-play index is read only on a fresh start, so rotating the screen does not start
        // the track again; -1, the default, means no track was requested.
        Intent startedBy = getIntent();
        if (startedBy != null && savedInstanceState == null) {
            autoPlayTrack = startedBy.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            startedBy.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Cleared on every create, so a recreated activity does not ask for track 0 by itself;
        // refreshTrackList and onServiceConnected act on this flag only when it is true.
        playFirstPending = false;

        // When the manager is idle, the activity decides now how to obtain the playlist. When the
        // manager is already loading or expanding, only the flags are set here and the result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio39468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39468_track_types, R.array.Audio39468_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved playlist, or force a reload while track info is being shown or fetched
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo1 ? 0L : 1 * 1000 * 60 * 60 * 24);
                // The non-zero limit is 1 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, one
                // day, sent as the maximum age of the saved copy; 0 is sent while a track-info
                // dialog is shown or pending.
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built here from four parallel arrays (files,
                // titles, descriptions, types), with the stored shuffle and repeat modes and this
                // class name as owner, and then shown immediately. No PlaylistManager request is
                // made in this branch.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ROOT + "playlist_342287_214224_39468";
                Playlist.PlaylistExpander expander1 = expander
                        .addTracks(this, R.array.Audio39468_track_files, R.array.Audio39468_track_titles,
                           R.array.Audio39468_track_descriptions, R.array.Audio39468_track_types);
                expander1.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander1.shuffleMode = getShuffleMode();
                expander1.repeatMode = getRepeatMode();
                expander1.ownerClassName = getClass().getName();
                playlist = expander1.build();

                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the value restored
            // from the bundle stands, and the refresh menu item follows it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39468_track_types, R.array.Audio39468_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expansion already running. If the options menu has not been
            // built yet, startRefreshAnimation defers the request through startProgressWhenReady.
            if (Audio39468_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 means the primary colour is taken from the toolbar theme rather than from a given
        // value.
        applyThemeColors(-1);
    }

    /**
     * -1 in either argument means keep the current value. The background is applied only when a
     * LinearLayout is found under R.id.music_controls. Because -1 is the sentinel, the int
     * 0xFFFFFFFF (opaque white, which equals -1) cannot be passed as a colour through these
     * parameters.
     */
    @Override
    protected final void applyThemeColors(int controlsBackgroundColor0, int primaryColor0) {
        if (controlsBackgroundColor0 != -1) {
            controlsBackgroundColor = controlsBackgroundColor0;
            LinearLayout controlsLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLinearLayout != null) {
                controlsLinearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(primaryColor0);
    }

    /**
     * With -1, the primary colour becomes the toolbar theme's text colour, or stays unchanged if
     * the theme attribute resolves to 0. The secondary colour starts equal to the primary and is
     * then derived from the theme by ThemeUtils. updateShuffleIcon and updateRepeatIcon later
     * retint an indicator with the primary colour when its mode is active.
     */
    private void applyThemeColors(int primaryColor0) {
        if (primaryColor0 == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            primaryColor = primaryColor0;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(primaryColor);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setTextColor(primaryColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setTextColor(primaryColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds and registers everything that onStop releases. bindingInProgress blocks a second
     * bindService between this call and onServiceConnected. Each receiver field is null only while
     * that receiver is unregistered, so the null checks prevent double registration.
     * refreshPlayerUi runs before any service connects and so shows the idle "no track" state
     * first.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && bindingInProgress == false) {
            bindingInProgress = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running, and the binding lasts until onStop unbinds it.
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound separately. Its connection fills cacheService, which the
            // context menu and CacheRefreshTask use when it is present; several menu actions fall
            // back to startService intents when it is absent.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only inside this process, so these five player broadcasts
        // reach the receiver only when the service sends them through the same manager.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Covers every outcome of load, save and expand requests. Because onStop unregisters this
        // receiver, a result that arrives while the activity is stopped is not seen here;
        // onRestart reads the manager's status instead.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlayerUi();
    }

    /**
     * Only expandable playlists are re-synced after a stop. EXPANDED status triggers a fresh
     * expand, and SAVED triggers a load that accepts a copy up to 86,400,000 ms (one day) old. Any
     * other status leaves the current playlist as it is; the ad view is refreshed in the same
     * case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39468_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1 * 1000 * 60 * 60 * 24);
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
     * Saves the list scroll position and a playback summary each time the activity leaves the
     * foreground, so refreshTrackList can scroll back on the next build.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. The playlist is saved only if the manager is neither saving nor expanding,
     * so no second save starts alongside one already running. bindingInProgress is reset together
     * with serviceBound so the next onStart binds again, and the receivers are nulled so it
     * registers them again. The cached title and seek bar views are dropped and looked up afresh
     * later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio39468_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and forgets the pending item, then stops the blinker.
     * audioService is cleared only here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that the framework is keeping state for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys for the instance-state bundle. onCreate reads them through the same constants, so any
     * key text changed here changes both sides together. The pending-item key text differs from
     * its constant's name; only the constant is referenced.
     */
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    static final String STATE_STATUS_TEXT = "StatusText";
    static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    /**
     * The pending track-info item is written only when it is non-null, because onCreate treats its
     * mere presence as "a fetch was running" and forces a fresh playlist load. The dialog's scroll
     * offset is read from the live view only while the dialog is showing; otherwise the key is not
     * written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Folder prefix for every PlaylistExpander path; together with the fixed suffix it yields the
     * same path in onCreate and in requestPlaylistExpand.
     */
    private static String PLAYLIST_ROOT = "Audio39468/";

    /**
     * Builds a playlist shell without tracks that carries the path, modes and owner, and hands it
     * to the manager through the static setLastPlaylist. It also sends the four resource array
     * ids, the file name Audio39468_playlist.json and the save-after-expanding flag. The spinner
     * starts here; it stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39468_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ROOT + "playlist_342287_214224_39468";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist pl = expander.build();

        Audio39468_PlaylistManager.setLastPlaylist(pl);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39468_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39468_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39468_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39468_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39468_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    //-----------------------------------------------------------------------------------------------------------------

    //=================================================================================================================
    // playlist and track list manipulation; also configuring shuffle and repeat options

    private void refreshTrackList() {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
        // saved by savePlaybackState. A requested autoPlayTrack wins over playFirstPending. Either
        // one starts playback only when the service is stopped, or is paused on a different
        // playlist, so playback in progress is not cut off. Example: with autoPlayTrack = 3 and
        // the service paused on this same playlist, nothing plays, but the request is still
        // cleared to -1. Without both a playlist and a service reference, the flags are left for
        // onServiceConnected.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39468));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                //set playlist for existing adapter
                playlistAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // restore the saved list position
            int listIndex = prefs.getInt("listIndex", 0);
            // 0 is used when no position was ever saved, which scrolls to the top.
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) return;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are ignored before anything
        // changes.
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        Analytics.trackEvent("Audio", "Play", "Audio39468");
    }

    /**
     * Moves the playlist cursor first. Playback starts only if the adapter yields an item and a
     * service reference exists: the service gets this playlist, start position 0 and auto-resume
     * off before the play intent with the index is sent. The title view is dropped so
     * setTrackTitle looks it up again. If the reference survives but the binding was lost, the
     * same intent is used to bind again; otherwise the UI is refreshed at once. With no service
     * reference the cursor still moves, but nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat choices live in this named file, which any component opening the same
     * name shares. List position and player state use getPreferences, which is private to this
     * activity class.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to the activity playlist and to the indicator, then
     * persists it with commit, which writes before returning. A null or empty message suppresses
     * the toast; the options-menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reshuffles the activity playlist when switching to SHUFFLE, and then reshuffles the
     * service's playlist only if its order differs from the activity's. When onServiceConnected
     * has made both fields the same object, the first shuffle already gives them the same order,
     * so the second is skipped. Switching to SEQUENTIAL only sets the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current = (audioService != null ? audioService.getPlaylist() : null);
        if (current != null) {
            current.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !current.hasSameOrder(playlist) : true)) {
                current.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, with OFF as the default. valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode constant name. The playlist-then-service fallback
     * applies only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode =
                (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())): null);
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode =
                (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        // Saves the first fully visible row; NO_POSITION (-1, as with an empty list) becomes 0.
        // Player state and current track are written only when a playlist exists, and nothing at
        // all is written without a layout manager.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //=================================================================================================================
    // options menu manipulation

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either forced into the action bar with its own icon or removed
        // entirely. The refresh item is kept only while needRefreshAction is set, and a spinner
        // request that arrived before the menu existed (startProgressWhenReady) is replayed here.
        // Without the refresh item, refreshMenuItem is null, which is the value
        // startRefreshAnimation and stopRefreshAnimation test.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                // show the share item in the action bar
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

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
        // Runs each time the menu is shown, so the checked radio items follow the stored modes,
        // including changes made with the indicator buttons.
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            SubMenu playlistModeSubMenu = playlistModeItem.getSubMenu();
            if (playlistModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item =
                    playlistModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem item = null;
                // Any mode other than ONE_TRACK and ALL_TRACKS, including OFF, checks the "off"
                // item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        item = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                        if (item != null) item.setChecked(true);
                        break;
                    case ALL_TRACKS:
                        item = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                        if (item != null) item.setChecked(true);
                        break;
                    default:
                        item = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                        if (item != null) item.setChecked(true);
                        break;
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false, so after the mode is set the base class also
        // receives them. The repeat items count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the "no current track" toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Message priority: first the service's now-playing text, unless it is the
                // no_track placeholder, followed by the URI of a remote item. Next comes
                // buildShareText of the playlist's current item. If both yield an empty string, an
                // AudioLabels label for currentTrackIndex is used. Example: now-playing "Track 5"
                // on a remote item gives the listening_to text for "Track 5", then a space and the
                // item's URI.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to it when
                // PLAYLIST_EXPANDED calls refreshTrackList. Two events are recorded, one labelled
                // with this activity and one unlabelled.
                savePlaybackState();
                requestPlaylistExpand();

                Analytics.trackEvent("Audio", "Refresh", "Audio39468");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //-----------------------------------------------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist() {
        // True only while a service reference exists and its playlist is the same list as the one
        // shown here. AudioServiceReceiver, the seek bar, the play/pause buttons and prev/next all
        // depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //=================================================================================================================
    // context menu manipulation

    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * Menu group ids. The item id of each entry carries the row position, so onContextItemSelected
     * switches on the group and reads the track from the id; the numbers only need to be distinct
     * from one another.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_LOCALLY = 11;
    private static final int CONTEXT_MENU_CACHE_LOCALLY = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHING = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_REMOVE_CACHED = 19;

    /**
     * Managed-dialog ids; they form a separate namespace from the menu groups above, so 2 appears
     * in both.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. Runtime permission requests instead reuse
     * the menu group ids 1 to 3 as request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No entries at all are added for an invalid position or when there is no playlist.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each entry appears only when its can* flag is set; the ringtone entry also needs a
        // telephony radio, while notification and alarm sounds do not.
        if (canSetRingtone && isPhoneDevice()) {
            menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the item goes to the base class.
        if (itemId == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Only stores the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_PROGRESS starts the actual fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        pendingTrackInfoItem = item1;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only if the chosen row is the service's current track in the
                // same playlist; otherwise the entry does nothing. Start position and auto-resume
                // are reset before the action is sent.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Setting a sound is a chain: write-settings access first (API 23 and up), then
            // storage permission, then setAsSound. The group id travels as the request code, so
            // each step knows which sound type it is completing.
            case CONTEXT_MENU_SET_RINGTONE:
                if (canSetRingtone) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsThenSet(CONTEXT_MENU_SET_RINGTONE, itemId);
                    } else {
                        requestStorageThenSet(CONTEXT_MENU_SET_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsThenSet(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestStorageThenSet(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsThenSet(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                    } else {
                        requestStorageThenSet(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                // Builds the share text for the pressed row, not for the playing track, and falls
                // back to the AudioLabels label when that text is empty. A missing playlist or
                // item shows a toast and no share sheet.
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String shareText = buildShareText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_REMOVE_CACHED:
                // Deletes through the bound cache service when it is available; otherwise
                // AudioCacheService is started with a DELETE intent carrying the URI, so the
                // request is made even before the binding completes.
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(itemId);
                    if (cachedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(cachedItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", cachedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_CACHING:
                // Unlike removal, cancelling needs the bound service; without it the entry does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem cachedItem = playlist.getItem(itemId);
                    if (cachedItem != null) {
                        cacheService.cancelDownload(cachedItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
                // Both play entries take the same path through playTrack.
                playTrack(itemId);

                Analytics.trackEvent("Audio", "Play", "Audio39468");
                break;
            case CONTEXT_MENU_PLAY_CACHED:
                playTrack(itemId);

                Analytics.trackEvent("Audio", "Play", "Audio39468");
                break;
            case CONTEXT_MENU_RESTART:
                // Resets the saved progress of the row to 0, and if the row is the service's
                // current track, also seeks to 0. changed stays false only when the row is not
                // current and no cache service is bound; in that case the list is not redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_LOCALLY:
                // Only downloadable, non-live items are queued, either directly on the bound
                // service or through a DOWNLOAD intent with AUTOPLAY off.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null &&
                            cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // queue up track to be downloaded
                            cacheService.downloadUrl(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_AND_PLAY_LOCALLY:
                // Prepares a PendingIntent for the AudioService PLAY action carrying the row
                // index, player type 0, playlist id, manager prefix and title. It nests a second
                // PendingIntent that reloads Audio39468_playlist.json. The first is handed to the
                // cache service together with the download request. The system treats
                // PendingIntents that differ only in extras as the same, so each gets a fresh
                // IdGenerator request code.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null &&
                            cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist pl = playlist;

                        String songTitle = cacheItem.title;

                        Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        if (pl != null) playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", pl.id);
                        String playlistManagerPrefix = Audio39468_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (songTitle != null && !songTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", songTitle);
                        }
                        Intent playlistIntent = Audio39468_PlaylistManager.createLoadIntent(this, "Audio39468_playlist.json");
                        PendingIntent playlistLoadPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(),
                                playlistIntent, 0);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        PendingIntent playServiceIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playServiceIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true, playServiceIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playServiceIntent);
                                startService(intent);
                            }

                            Analytics.trackEvent("Audio", "Play", "Audio39468");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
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
     * Remembers the pending operation in fields, because the permission answer arrives later in
     * onRequestPermissionsResult. If the permission is missing, a rationale is shown when the
     * framework asks for one, and its OK button requests the permission. Cancel, back or an
     * outside tap clears the pending state. If the permission is already granted, the sound is set
     * at once and the state cleared.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the method argument because
                                        // the listener runs later; at this point both hold the
                                        // same group id.
                                        ActivityCompat.requestPermissions(Audio39468.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showRationaleDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog without a button goes to
        // cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu group ids sent by requestStorageThenSet. An empty
        // grantResults, as when the request is interrupted, or a denial does nothing. The pending
        // state is cleared after every result, including codes passed to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system "modify system settings" screen for this package. The outcome is read in
     * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, where the pending group and track
     * resume.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI scheme with this app's package name selects
                                // this app's entry on that settings screen.
                                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 (M), write-settings access is granted at install time, so only newer
        // versions need the settings-screen step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    //=================================================================================================================
    // track info dialog

    private View trackInfoView;

    /**
     * Content of the track-info dialog, whose inflated view is kept in trackInfoView. These values
     * are stored in fields and in the bundle, so after a rotation the dialog is rebuilt with the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose fetch delivered null metadata; volatile, so a write from
     * whichever thread runs the listener is visible to the UI thread. isNewHtmlSource compares
     * against it, so the remembered stream is not fetched again until another one fails.
     */
    volatile String lastBadHtml;

    /**
     * Clears the task and pending item directly, and posts all dialog work to handler, which runs
     * on the UI thread. With real metadata, the title gets the song title after two line
     * separators: item "Track A" and song "Song B" give "Track A", a blank line, then "Song B".
     * The status block lists online state, listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always cleared here.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // The empty marker is compared by reference, so metadata that is empty in
                    // content but a different object still counts as real data.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // Records whether the item's URI differs from the last source that failed.
                    if (isNewHtmlSource(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewHtmlSource(String webpageUrl) {
        // False for a null URI and for the URI stored in lastBadHtml; any other value counts as
        // new.
        return webpageUrl != null && !webpageUrl.equals(lastBadHtml);
    }

    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused, while onPrepareDialog fills
        // their content on every show. OK and cancel both clear showingTrackInfo, so the flag
        // saved in the bundle matches what is on screen.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;
            case DIALOG_PROGRESS:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // showDialog creates a fresh one; with no task running, the cancel only closes it.
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog2;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled if the flag was cleared or the view was never inflated. Each
                // section's heading, divider and text are shown only for non-empty text and set to
                // GONE otherwise, so an empty section takes no space.
                if (!showingTrackInfo || trackInfoView == null) return;

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // A null or empty title shows the track_has_no_title placeholder instead
                        // of a blank.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is restored inside post so it runs after the new text is laid
                        // out, when the content has a height to scroll within.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }

                break;
            case DIALOG_PROGRESS:
                // Starts the fetch that matches the item type. Live streams are queried unless
                // that URI failed last time; assets are read through an AssetFileDescriptor; other
                // items are read by URI. Each listener and fallback calls showTrackInfo, which
                // removes this spinner.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtmlSource(item.uri)) {
                            pendingTrackInfoItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    // remember a source that delivered no usable stream info
                                    if (metadata == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };

                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // A stream that failed last time is shown at once with empty metadata
                            // rather than queried again.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String assetName = item.uri;
                                // Example: folder "audio" and URI "intro.mp3" open
                                // "audio/intro.mp3"; a null or empty folder opens "intro.mp3" from
                                // the asset root.
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                String assetPath = (playlistFolder != null && !"".equals(playlistFolder)
                                        ? playlistFolder + "/" + assetName : assetName);
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears with
                                // empty metadata; the call is posted so it runs after this
                                // onPrepareDialog returns.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the spinner is just closed; the removal is posted
                    // because this code runs while that dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is ignored and access is checked again. If access is now granted, the
        // remembered operation continues with the storage step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE marks a device without a
        // voice radio, such as a Wi-Fi-only tablet.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(final int trackIndex, final int soundType) {
        // Checks run in this order: external storage mounted, playlist present, valid item, not a
        // live stream, and for ringtones a phone device. The first failing check shows its toast.
        // Only after all pass are the item, its playlist folder and the sound type handed to
        // SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);

                        String playlistFolder = playlist.folder;
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlistFolder);

                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types used in this class have labels; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private String buildShareText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty. Example: title
        // "T", artist "A", empty album and year "Y" give "T (A, Y)"; with none of the three it
        // gives just "T". Remote items get a space and their URI appended, and without a title the
        // URI alone is used. The result always passes through the listening_to format string, even
        // when the built text is empty.
        String message = "";
        if (item != null) {
            String title1 = item.title;
            if (title1 != null && title1.length() > 0) {
                String str = item.artist;
                String series = item.album;
                String episode = item.year;

                boolean str1 = (str != null && str.length() > 0);
                boolean series1 = (series != null && series.length() > 0);
                boolean episode1 = (episode != null && episode.length() > 0);
                if (str1 || series1 || episode1) {
                    String title2 = title1 + " (";
                    if (str1) {
                        title2 = title2 + str;
                        if (series1) {
                            title2 += ", " + series;
                            if (episode1) title2 += ", " + episode;
                        } else if (episode1) {
                            title2 += ", " + episode;
                        }
                    } else if (series1) {
                        title2 += series;
                        if (episode1) title2 += ", " + episode;
                    } else if (episode1) {
                        title2 += episode;
                    }
                    title2 += ")";
                    message += title2;
                } else {
                    message += title1;
                }
                if (item.isRemote()) {
                    message += (message.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message += item.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(View view) {
        // Play gives the service this playlist and sends the playlist's current index, or 0
        // without a playlist. Prev and next go to the service only while it plays this playlist;
        // otherwise they move the activity playlist's cursor and redraw the rows without playing.
        // Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF, each step with its toast.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);

                Analytics.trackEvent("Audio", "Play", "Audio39468");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    //=================================================================================================================
    // Sync with service state

    private AudioService audioService;
    /**
     * The list shown here. After onServiceConnected or a PLAYLIST_LOADED/EXPANDED broadcast, it
     * can be the very object the service plays from, so cursor changes made here reach the service
     * too.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private MetadataLoader cacheSession;
    /**
     * Background check of cache records against disk and player; cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * Starts at -1; in this class it is used only as the AudioLabels index for the share-text
     * fallback.
     */
    int currentTrackIndex = -1;

    /**
     * -1 in both means nothing is pending. They carry the request through the rationale dialog,
     * the system settings screen and the permission result. They are not saved in the bundle, so
     * they last only as long as this instance.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean playlistExpandable;
    /**
     * playFirstPending asks for track 0 once a playlist and a service are both available.
     * startProgressWhenReady records a spinner request made before the menu existed and is saved
     * in the bundle.
     */
    private boolean playFirstPending;
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; saved in the bundle with the other flags.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    private LocalBroadcastManager broadcastManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused for all status messages, so rapid toggling replaces its text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Checks each playlist item's cache record against the file on disk and the player's state,
     * and reports whether anything changed; onPostExecute then redraws the list unless the task
     * was cancelled. The activity field must be set before execute, because doInBackground reads
     * it without a check.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio39468 activity;

        @Override
        protected final void onPostExecute(Object changedObject) {
            boolean changed = ((Boolean) changedObject).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist list = activity.playlist;
            boolean changed = false;

            // Does nothing without a playlist and a bound cache service. A file counts as present
            // only if caching is enabled, the record has a non-empty file name and that path
            // exists.
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // currentPlaylistItem is the service's current item only when the service
                    // plays this same playlist; otherwise AudioItem.empty() is what each row is
                    // compared against. cachedCurrentTrack then stays false, so the active-row
                    // updates below are skipped.
                    boolean cachedCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentPlaylistItem =
                            (cachedCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String itemStreamUri = item.uri;
                        boolean active = item.isSameAs(currentPlaylistItem);

                        if (activity.cacheService.containsItem(itemStreamUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemStreamUri);
                            // A record marked saved whose file is gone is unmarked. A DOWNLOADED
                            // record not yet marked saved becomes saved if its file exists, or is
                            // reset to NONE if not. Example: a DOWNLOADED record with no file on
                            // disk ends in state NONE and sets changed.
                            if (cacheItem.cached) {
                                boolean fileExists = (storageAvailable &&
                                        activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                if (!fileExists) {
                                    activity.cacheService.setSaved(itemStreamUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (storageAvailable &&
                                        activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                if (fileExists) {
                                    activity.cacheService.setSaved(itemStreamUri, true);
                                } else {
                                    activity.cacheService.setState(itemStreamUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // QUEUED records start downloading when auto-download is on and the
                            // item is downloadable and not live. PLAYING or STREAMING records of
                            // items that are not the service's current track are set back to
                            // STOPPED.
                            if (downloadQueued && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadUrl(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) &&
                                    (!cachedCurrentTrack || !active)) {
                                activity.cacheService.setState(itemStreamUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its record as it is.
                        if (cachedCurrentTrack && active) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(itemStreamUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(itemStreamUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(itemStreamUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the saved flags are reconciled, using the same file
                    // test. A record that already matches the disk is skipped with continue and
                    // does not set changed.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String itemStreamUri = item.uri;
                        if (activity.cacheService.containsItem(itemStreamUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemStreamUri);
                            boolean fileExists = (storageAvailable &&
                                    activity.cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (cacheItem.cached) {
                                if (fileExists) continue;
                                activity.cacheService.setSaved(itemStreamUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (fileExists) {
                                    activity.cacheService.setSaved(itemStreamUri, true);
                                } else {
                                    activity.cacheService.setState(itemStreamUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Receives the manager's answers. LOADED and EXPANDED both replace the playlist with the
     * manager's last one, apply the stored shuffle and repeat modes, sync the service, rebuild the
     * list and update the icons. LOADED also saves the list back and refreshes the player;
     * EXPANDED also stops the spinner. NOT_LOADED falls back to a full expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service counts as on this list if it
                // has no playlist, or holds the same list as the one about to be replaced.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio39468_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded copy is saved again through savePlaylist. The expanded case skips
                    // this, because the expand request already sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this playlist makes the time blink, as a Paused
                    // broadcast does in AudioServiceReceiver.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the saved playlist could not be loaded, so expand it again
                requestPlaylistExpand();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio39468_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist has been saved
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status text that names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect: it stops the spinner that
                    // requestPlaylistExpand started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        /**
         * Called after playlist already holds playlistToLoad, so isEqualTo compares the service's
         * list with the new one. If they differ and the service holds a different playlist
         * altogether, the method returns without touching the service. If they are the same
         * playlist, the service's current index is carried over. When that index is -1, or points
         * at an item other than the one playing, the playing item is searched in the new list,
         * first by equality and then by URI. Example: the service's list reports -1 while an item
         * plays; if that item sits at index 6 of the loaded list, 6 becomes current.
         */
        private void applyLoadedPlaylist(Playlist playlistToLoad) {
            if (audioService != null && playlistToLoad != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    Playlist.checkState();
                    if (!current.isEqualTo(playlist)) {
                        if (!current.isSamePlaylist(playlistToLoad)) return;

                        // keep the track the service is on selected in the loaded playlist
                        int currentTrackIndex1 = current.getCurrentIndex();
                        if (currentTrackIndex1 == -1 ||
                                !AudioItem.areSame(current.getItem(currentTrackIndex1), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                currentTrackIndex1 = playlistToLoad.indexOf(item);
                                if (currentTrackIndex1 == -1) {
                                    // fall back to matching the stream url
                                    currentTrackIndex1 = playlistToLoad.indexOfUri(item.uri);
                                }
                            } else {
                                currentTrackIndex1 = -1;
                            }
                        }
                        if (playlistToLoad.isValidIndex(currentTrackIndex1)) {
                            playlistToLoad.setCurrentIndex(currentTrackIndex1);
                        }
                    }
                    // The loaded list takes over the service's playback state before it is handed
                    // over; when the service has no playlist, the hand-over happens directly.
                    playlistToLoad.playerState = audioService.getState();
                }
                audioService.setPlaylist(playlistToLoad);
                audioService.startPosition = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service is not playing this playlist, so playback
            // of another list leaves this screen untouched.
            if (!isPlayingThisPlaylist()) return;

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and must name a PlaybackState constant; valueOf
                // rejects a null or unknown name with an exception.
                String stateString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                int playerType1 = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // Playing refreshes the whole player UI, which posts the one-second
                        // progress updater when a track is playing, then shows pause and stops the
                        // blink. Paused shows play and starts the blink. Stopped zeroes the bar
                        // and time and clears the title unless it already shows no_track.
                        // Preparing shows the now-playing text and the pause button and zeroes the
                        // position. In every case the rows are redrawn afterwards.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again if the field has been cleared, before it
                        // is reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        resetTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetTitleBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // update progress text
                if (seekBar != null) {
                    // The position extra defaults to 0 and goes to both the bar and the time text;
                    // nothing is updated while the seek bar field is null.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text that arrives while the
                // service is stopped blanks the title instead, unless the title already shows
                // no_track, in which case the new text is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * On connection the activity takes the service from the binder, refreshes the UI, blinks the
     * time if paused and reconciles playlists. An empty service gets this playlist; the same list
     * makes the activity adopt the service's object and give it to the adapter, so both share one
     * cursor; a different list is left alone. A requested autoPlayTrack then plays under the
     * stopped-or-paused-elsewhere rule of refreshTrackList, while playFirstPending plays track 0
     * without that check. Finally the icons are set from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }

                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference, which lets
            // playTrack notice the lost binding and bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // Runs on every bind, that is, on every onStart: the shared name audio_cache.dat goes
            // to mergeAndDelete before Audio39468_cache.dat becomes the current file.
            cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39468_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * serviceBound is set in onServiceConnected and cleared on unbind or disconnect;
     * bindingInProgress covers the gap between bindService and the connection callback.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound = false;
    private boolean bindingInProgress = false;

    private boolean retainingInstance;

    //=================================================================================================================
    // update player state and UI in various ways and update playlist position

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extra keys; EXTRA_AUTO_PLAY_TRACK carries the index to play when the activity is
     * opened fresh.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * -1 means no request; refreshTrackList or onServiceConnected clears it after handling it.
     */
    private int autoPlayTrack = -1;

    /**
     * Gate the matching context-menu entries and their handlers; share starts enabled and the
     * three sound entries start disabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /**
     * Flipped on every blinker tick; its value decides whether the next tick shows or hides the
     * current time.
     */
    private boolean titleBlinkOn = false;

    // blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles visibility, so the time shows and hides on alternate ticks.
            // resetTitleBlink forces it VISIBLE after stopping, because a tick may have left it
            // hidden.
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
     * Read by onCreateOptionsMenu to keep or remove the share action.
     */
    private boolean showShareAction = true;

    private void refreshPlayerUi() {
        // Looked up again on every call, because onStop drops the reference. While this playlist
        // is playing, the bar range becomes the duration and the title is set only if nothing
        // meaningful is shown yet. A position or duration of -1 shows "0:00", and progressUpdater
        // is posted to run in 1000 ms if playing. Otherwise the bar is disabled and reset, the
        // title shows no_track and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                    int len = audioService.getDuration();
                    if (len != -1) {
                        setTotalTime(TimeFormatter.format(len));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act. The service seeks only while it plays this playlist, but
                // whenever a service reference exists the time text follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar sbar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sbar, int prog, boolean fromUser) {
                        if (!fromUser) return;

                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(prog);
                            setCurrentTime(TimeFormatter.format(prog));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created during construction on the main thread, so runnables posted to it from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    private void startRefreshAnimation() {
        // With the menu item present, the spinner shows at once. Otherwise startProgressWhenReady
        // records the request; onCreateOptionsMenu replays it, and the bundle keeps it across
        // rotation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears the deferred request, so a spinner asked for before the menu existed is not
        // started later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load Audio39468_playlist.json with a maximum age.
        // PlaylistManagerReceiver handles PLAYLIST_LOADED and answers PLAYLIST_NOT_LOADED with a
        // full expand.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.action.LOAD",
                null, this, Audio39468_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39468_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist travels through the static setLastPlaylist, not through the intent, so it
        // is set before the service starts; the intent names only the file.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39468.PlaylistManager.action.SAVE",
                null, this, Audio39468_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39468_playlist.json");
        Audio39468_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playIsVisible)
    {
        // true means playback is active: pause is shown and play hidden, but only while the
        // service plays this playlist. Example: passing true while the service plays another list
        // gives showPlay false, so play stays visible.
        boolean showPlay = playIsVisible && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the icon with the primary colour and keeps the current drawable;
        // every other mode resets the shuffle drawable and tints it with the secondary colour.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the
        // primary tint; OFF and any other mode use the plain repeat drawable with the secondary
        // tint.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped; a single lazily created toast is reused by setting
        // its text.
        if (message != null && message.length() > 0) {
            if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Both time setters look their view up once and cache it; they do nothing if the layout
        // lacks the view.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, because it is saved in the bundle
        // and compared against no_track by the receivers and by refreshPlayerUi.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private void resetTitleBlink() {
        // Stops the blinking and forces the time visible; does nothing until setCurrentTime has
        // looked up the time view.
        if (titleBlinker == null || currentTimeView == null) return;
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    //-----------------------------------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service is playing. It stops once playback
        // stops, the service reference is gone or onStop has dropped the seek bar. A position of
        // -1 is passed to the bar, which clamps it to its minimum, and the time shows "0:00".
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int curPos = audioService.getPosition();
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setCurrentTime(TimeFormatter.format(curPos));
                } else {
                    seekBar.setProgress(curPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        // Returns the class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39468_activity_title);
    }
}
