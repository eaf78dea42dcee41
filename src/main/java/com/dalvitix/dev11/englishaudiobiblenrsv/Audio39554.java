/*
 * Shows a list of audio tracks in a RecyclerView with a control bar (play/pause, previous/next,
 * shuffle, repeat, seek bar, times and title), and drives playback by binding to AudioService and
 * sending it action intents. The track list is either built at once from string-array resources
 * or, when expandable, loaded, expanded and saved as a JSON file by a separate playlist-manager
 * service that replies through local broadcasts. onStart binds the audio and cache services and
 * registers three receivers; onStop saves the list and undoes all of it. AudioServiceReceiver
 * keeps the controls in step with the player, but only while the service plays this screen's list.
 * The context menu covers caching, ringtone, notification and alarm sounds (after a two-step
 * permission flow), sharing, and a track-info dialog filled by background metadata tasks.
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

import com.dalvitix.dev11.englishaudiobiblenrsv.CacheItem.CacheState;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main activity for audio playback of a list of audio tracks.
 */
@SuppressWarnings("unused")
public class Audio39554 extends AndromoActivity
        implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener,
        View.OnClickListener {

    // Activity setup -------------------------------------------------------------------------------------------------

    private static boolean initialized = true;
    /**
     * Static, so one helper serves every instance of this screen; isAdEnabled asks it with this
     * activity and the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The names come from a string-array resource, so the list can change without touching
        // this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39554_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // Static members -------------------------------------------------------------------------------------------------

    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Android lifecycle methods --------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else because onStart registers all three receivers through this
        // manager without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39554_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Initialize viewStub
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking a replacement id from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            // A null result leaves the stub in the hierarchy, so it is hidden to keep it from
            // taking space.
            if (inflated == null) {
                // Inflate was unsuccessful, so delete the viewStub
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisibility swaps them later; the
        // other buttons only need a listener, so locals are enough. Every lookup is null-checked
        // so a layout without a given button still works.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so it can skip
        // re-measuring itself on each update.
        recyclerView.setHasFixedSize(true);
        // Kept in a field so savePlaybackState can read, and refreshAdapter restore, the first
        // visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved bundle shows the track-info dialog was open or a track-info
        // fetch was under way; it then picks a maximum age of 0 for the playlist load below.
        boolean playlistInfoShown = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playlistInfoShown = showingTrackInfo;
            // Restoring the last failed stream URI keeps isNewHtml from fetching metadata again
            // for a stream that already failed.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads this item, so a fetch that was
            // running before recreation starts again when the managed dialog is shown.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                playlistInfoShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Put back on screen at once so the title survives recreation even before the service
            // is bound and updateControls runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags decide in onCreateOptionsMenu whether the refresh item exists and
            // whether its progress should start as soon as the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch; a recreated activity must not start the track again. -1
        // means no auto-play, and refreshAdapter or onServiceConnected consume the value.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // Picks the source of the list only when the manager is idle. An expandable list is
        // requested from the saved JSON file, and the answer arrives later as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; otherwise the list is built right here from resources.
        if (!Audio39554_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio39554_track_types, R.array.Audio39554_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: after a rotation with the track-info dialog open, 0 is passed as the
                // maximum age; on a normal launch the one-day PLAYLIST_MAX_AGE_MILLIS is passed.
                loadPlaylist(showingTrackInfo || playlistInfoShown ?
                        0L : PLAYLIST_MAX_AGE_MILLIS);
            } else {
                // Builds the list synchronously from the four parallel resource arrays and applies
                // the shuffle and repeat modes saved in preferences, so the list opens in the
                // modes the user last chose.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39554/playlist_342287_214224_39554";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio39554_track_files,
                        R.array.Audio39554_track_titles,
                        R.array.Audio39554_track_descriptions,
                        R.array.Audio39554_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Creates the adapter and restores the saved scroll position; auto-play can only
                // happen here if the service is already bound, otherwise onServiceConnected
                // handles it.
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so no new request is sent. A fresh launch works out the
            // expandable flag again, while a recreated activity keeps the values restored from the
            // bundle; the finished result arrives by broadcast once onStart has registered the
            // receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio39554_track_types, R.array.Audio39554_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio39554_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress for the expansion already under way, or defers it
                // until the menu exists.
                startRefreshAction();
            }
        }

        // Set the hardware volume keys to control the stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme rather than from a
        // given color.
        applyThemeColors(-1);
    }

    /**
     * Works out two colors and paints the controls: activeColor from the given color, or with -1
     * from the toolbar theme's text color (the white field default stays if the theme attribute is
     * missing); inactiveColor is the theme's secondary text color. Buttons, title and times get
     * the active color; shuffle and repeat start in the inactive color, and setShuffleIndicator
     * and setRepeatIndicator switch them when a mode is on.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int style = ThemeUtils.getThemeColor(this, attr);
                activeColor = ThemeUtils.getTextColor(style);
            }
        } else {
            activeColor = color;
        }

        // Starts equal to activeColor, so without the theme attribute the shuffle and repeat
        // indicators look the same on and off.
        inactiveColor = activeColor;
        int attr2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr2 != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(
                    this, attr2), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyThemeColors(int colorPrimary, int colorAccent) {
        if (colorPrimary != -1) {
            layoutBackgroundColor = colorPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(colorAccent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a change made in the preferences while this screen was
        // stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bindService while the first connection is still pending;
        // onStop resets both flags so the next start binds again.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this,
                        AudioService.class);
                // The extra carries player type 0, the same value the play intents in this class
                // send.
                serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // cacheServiceConnection sets cacheServiceBound once connected; until then the cache
            // context-menu actions fall back to starting AudioCacheService with intents.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they only get broadcasts sent inside this
        // app's process. The null checks make registration happen once per start, and onStop
        // unregisters and clears each one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service is bound and playing this list, this resets the bar to the no-track
        // state; onServiceConnected calls it again with real values.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen comes back from being stopped, the manager's saved status decides:
        // EXPANDED runs the expansion again, SAVED reloads the file with the one-day maximum age,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39554_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
        // Writes the list's scroll position, player state and current track to the activity's
        // preferences each time the screen loses focus.
        savePlaybackState();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only while
        // a configuration change is under way.
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Loads a fresh ad into the same content slot that onCreate used.
        AdManager.loadAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; expandPlaylist already asks the
        // manager to save after expanding.
        if (playlistExpandable && !Audio39554_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling with interruption lets doInBackground's isCancelled checks end its loop
            // early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding does not clear audioService; only onDestroy does that.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Both views are looked up again after a restart: setTrackTitle re-finds the title and
        // updateControls re-finds the seek bar. A null seekBar also ends the progressUpdater
        // chain.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress; refreshNeeded stays set, so the refresh item is still
        // built on the next menu creation.
        stopRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and clearing the pending item before destruction keeps a late
        // result from trying to open a dialog on a dead activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Stops the elapsed-time blinking before the activity goes away.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending; a missing key reads back as null in onCreate, so
        // no fetch restarts.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Every key written here is read back in onCreate under the same name.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Playlist management --------------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // The expansion request goes to the playlist manager with the resource ids of the four
        // track arrays and the JSON file name.
        Intent expandIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39554_PlaylistManager.class);
        // An empty list shell carrying path, modes and owner class is placed in the manager's
        // shared slot before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39554/playlist_342287_214224_39554";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39554_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39554_track_files);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39554_track_titles);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39554_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39554_track_types);
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39554_playlist.json");
        // Asks the manager to write the JSON file after expanding, which is why onStop skips its
        // own save while an expansion runs.
        expandIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // stopRefreshAction.
        startRefreshAction();
    }

    private void refreshAdapter() {
        // Returns early when the view is not yet set up, which happens if a load broadcast arrives
        // before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap the list, so scroll state and
        // view holders are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio39554));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is this activity's private preference file; "listIndex" is written by
        // savePlaybackState, so every refresh, including one after a load broadcast, scrolls back
        // to the last saved row.
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            int firstVisibleIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // Auto-play runs here only when the service is already bound. Otherwise the pending values
        // wait for onServiceConnected. Playback starts when the service is stopped, or when it is
        // paused on a different list. A service paused on this same list is left alone.
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 3 with the service stopped plays track 3; the value is then
            // reset to -1 even if nothing played, so a later refresh such as after
            // PLAYLIST_EXPANDED does not start it again.
            if (pendingAutoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the reset below is skipped.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // RecyclerView's NO_POSITION is -1, so this rejects it along with any other negative
        // value.
        if (position < 0) return;

        playTrackAt(position);
        getEventName();
        getString(R.string.Audio39554_activity_title);
        // Logs a Play event under the "Audio" category with this screen's label.
        Analytics.trackEvent("Audio", "Play", "Audio39554");
    }

    /**
     * Starts one track: moves the list's current index first so the row highlight follows, takes
     * the item from the adapter, and does nothing unless both the item and the service exist. The
     * list goes to the service with start position 0 and auto-resume off, then a play intent
     * carrying the index is sent; startService keeps the service running apart from the binding.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls fetch the now-playing text from
            // the service again.
            titleView = null;
            // If the service object exists but the binding was lost, binding again lets
            // onServiceConnected refresh the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // Preferences ----------------------------------------------------------------------------------------------------

    private static String SHARED_PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
    /**
     * Stores the shuffle mode as its enum name, which getShuffleMode reads back with valueOf.
     */
    private static String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stores the repeat mode as its enum name, which getRepeatMode reads back with valueOf.
     */
    private static String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, this screen's list, the indicator
     * and the preference file. commit writes to disk before returning. A null or empty toastText
     * shows nothing, which is how the menu items change the mode without a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list. Turning shuffle on
     * reorders this list, and reorders the service's list only when it is not already in the same
     * order, so the two orders stay in step. Turning it off only sets the mode field here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        setShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Enum.valueOf either returns a constant or throws, so the fallback chain below runs only when
     * getAudioPreferences returns null. Example: nothing stored yields "OFF" and so
     * RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(REPEAT_MODE, RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and
     * as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Saves three values to the activity preferences. findFirstCompletelyVisibleItemPosition
     * returns -1 when no row is fully visible, for example with an empty list, and that is stored
     * as row 0. Player state and current track are written only when a list exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Menu handling --------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shows share as an action-bar icon when enabled; otherwise the item is taken out of the
        // inflated menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // We can only get the refresh action if the playlist is expandable
        if (refreshNeeded) {
            // Kept so startRefreshAction and stopRefreshAction can expand and collapse it; if an
            // expansion began before the menu existed, startProgressWhenReady starts the progress
            // now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            // With no item kept, startRefreshAction only sets its flag and stopRefreshAction only
            // clears it.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu opens, so the checked entries always follow the saved modes
        // rather than the last tap.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Example: a saved ALL_TRACKS checks repeat_mode_all; OFF, or any other value,
                // keeps repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // Saves scroll and player state first because refreshing replaces the list and
                // refreshAdapter restores the scroll from that saved value.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39554_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39554");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Answers with a toast only and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // The repeat items count as handled only with a loaded list; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so after the mode is applied the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Builds the share text. When the service has a track, it is the listening_to
                // string around the now-playing title (skipped if it is the no-track text),
                // followed by a space and the URI for a remote item. Otherwise the text comes from
                // this list's current item, and an empty result falls back to the label for
                // trackIndex, which starts at -1.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AudioLabels.getLabel(this, trackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds the same list as this screen; the receivers,
     * the controls and the prev/next buttons all gate on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, so -1 means the item did not come from the track
        // menu and is left to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Downloads a track and plays it afterwards. A play intent for AudioService carries
            // the index, player type, list id, manager prefix, title and a PendingIntent to reload
            // the playlist JSON; the play intent is then wrapped in its own PendingIntent and sent
            // with the download request. Live streams and items that cannot be downloaded are
            // ignored.
            case MENU_GROUP_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator because
                        // PendingIntent matching ignores extras; with a reused code and flags 0
                        // the system would return an older PendingIntent with another track's
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem2.title;
                        Intent playIntent = new Intent(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39554_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audio39554_PlaylistManager.createLoadIntent(
                                        this, "Audio39554_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // A bound cache service gets the request directly; otherwise the cache
                            // service is started with a DOWNLOAD intent whose AUTOPLAY extra is
                            // true and which carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem2.uri, false, true, pending);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                        audioItem2.uri);
                                serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getString(R.string.Audio39554_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39554");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same checks as above, but no play intent, and AUTOPLAY is false
            // when the service has to be started.
            case MENU_GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadUrl(audioItem2.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem2.uri);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL: {
                // Cancelling works only with the cache service bound; there is no intent fallback
                // for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null) {
                        cacheService.cancelDownload(audioItem2.uri);
                    }
                }
                break;
            }
            // Deletes the cached copy, directly through the bound service or otherwise with a
            // DELETE intent.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem2.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Setting a sound takes two permission steps: the WRITE_SETTINGS special permission
            // through the system settings screen (answered in onActivityResult), then the runtime
            // storage permission, then setAudioAs.
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestStoragePermissionAndSet(
                                REQUEST_SET_ALARM, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestStoragePermissionAndSet(
                                REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestStoragePermissionAndSet(
                                REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    // Stays null when no list or item exists, so only a toast is shown and no
                    // chooser starts.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String text = getNowPlayingText(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AudioLabels.getLabel(this, trackIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(index);
                    // pendingItem has to be set before showDialog because onPrepareDialog reads it
                    // to start the fetch.
                    if (audioItem2 != null) {
                        audioItem2.type.isLiveStream();
                        pendingItem = audioItem2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio39554_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39554");
                break;
            case MENU_GROUP_PLAY_REMOTE:
                // Same as play
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio39554_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39554");
                break;
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pausing applies only when the chosen row is the service's current track on
                    // this same list; pause on any other row does nothing.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // On the track now playing this seeks to 0 and clears the saved progress; on any other
            // row only the cache progress is cleared, which needs the bound cache service. The
            // rows are redrawn only if one of these ran.
            case MENU_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the click, even when its checks skipped the action.
        return true;
    }

    /**
     * Stores the action and index, then asks for storage permission if needed: with a rationale
     * dialog when the system says one is due, or straight away. The answer arrives in
     * onRequestPermissionsResult under the same code, 1 to 3. With permission already granted the
     * sound is set now and the pending values are cleared. Example: alarm on track 5 without
     * permission and no rationale requests code 3; a grant calls setAudioAs(5, TYPE_ALARM).
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;
        int storagePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio39554.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, clears the pending request
                                        // so a later permission answer cannot act on it.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing with back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // Acts only on a grant in the first result slot; an empty result array, which the
                // platform can return when the request is interrupted, is treated as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every answer, granted or not, so the stored index is used at most once.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Sends the user to the system's write-settings page for this app after a confirmation; the
     * answer returns to onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS, 50, which differs
     * from the permission codes 1 to 3.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme opens the settings page for this app instead
                                // of the general list.
                                intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 WRITE_SETTINGS is granted at install time and Settings.System.canWrite
        // does not exist, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Fills the track-info fields and opens the info dialog. The work is posted to handler, which
     * was created with the activity on the main thread, so the dialog calls run there whichever
     * thread calls this method.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next request builds a
                    // fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String br = System.getProperty("line.separator");
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Example: item title "T" and stream song "S" give "T", two line
                        // separators, then "S"; with no song title only "T" is used.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream-status text: online or offline from the status field,
                        // then current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for dialogs opened through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label tells apart URIs that do and do not match the last
                    // failed stream URI.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(String str) {
        boolean newHtml = false;
        if (str != null) {
            newHtml = !str.equals(lastBadHtml);
        }
        return newHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog and stops onPrepareDialog from refilling it.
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
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back on the progress dialog cancels the running fetch and throws the dialog
                // away; with no task running nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is shown only when its text is non-empty; its heading and divider
                // line are hidden with it. Only the title always shows, with a placeholder when it
                // is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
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
                    final View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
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
                    final View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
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
                    final View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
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
                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; before that the
                                // scroll view has no measured content to scroll to. The offset
                                // comes from onSaveInstanceState or is 0 after showTrackInfo.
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
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch by item kind. Live streams whose URI has not failed before are
                // queried with MetadataFetchTask; a stream that failed before opens the dialog
                // with empty metadata at once. Example: the first request fails, so the URI is
                // stored in lastBadHtml and a toast appears; the next request for it skips the
                // network.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                public void onTrackInfo(StreamMetadata metadata) {
                                    if (metadata != null) {
                                    if (item != null && item.uri != null) {
                                        showTrackInfo(item, metadata != null ?
                                                metadata : StreamMetadata.empty());
                                    }
                                    } else {
                                    if (item != null && item.uri != null) {
                                        if (isNewHtml(item.uri)) {
                                            // Storing the failed URI is what makes isNewHtml false
                                            // for it next time.
                                            lastBadHtml = item.uri;
                                        }
                                    }
                                    pendingItem = null;
                                    trackInfoTask = null;
                                    // Display the toast on the UI thread
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(
                                                        Audio39554.this, R.string.no_track_info,
                                                        Toast.LENGTH_LONG).show();
                                                Analytics.trackEvent("Audio",
                                                        "Show Track Info", "Error (Fetch Task)");
                                            }
                                        });
                                    }
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            // Kept so a cancel of the progress dialog, or onDestroy, can stop it.
                            trackInfoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Files are read locally: an asset is opened from the assets, any other
                        // URI goes to FileMetadataTask.
                        pendingItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamMetadata metadata) {
                                if (metadata != null) {
                                if (item != null && item.uri != null) {
                                    showTrackInfo(item, metadata);
                                }
                                } else {
                                pendingItem = null;
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(
                                                    Audio39554.this, R.string.no_track_info,
                                                    Toast.LENGTH_LONG).show();
                                            Analytics.trackEvent("Audio",
                                                    "Show Track Info", "Error (File Task)");
                                        }
                                    });
                                }
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and URI "a.mp3" open the asset
                                // "audio/a.mp3"; a null or empty folder uses the URI as it is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed; the catch clears the task state and passes null to
                                // the listener, which shows the no-info toast.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            listener.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // Reached when the dialog is prepared with no pending item, so the user only
                    // gets a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(
                                        Audio39554.this, R.string.no_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Audio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Asks canWriteSettings again instead of reading resultCode, and goes on to the storage
        // step only if a request is still pending; a refusal clears it.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 &&
                        pendingIndex != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Treats a missing telephony service as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Checks in order: external storage must be mounted, a list and a valid item must exist, live
     * streams are refused, and ringtones are refused on devices without a phone radio. The item,
     * its folder and the sound type then go to SetRingtoneService, which reports back by
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAudioAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException, and setAudioAs passes only these three.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName =getString(R.string.notification_sound);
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
     * Builds the listening_to text for one item. Example: title "T", artist "A", no album, year
     * "Y" gives "T (A, Y)"; with none of the three the bare title is used. Remote items get a
     * space and their URI appended; an item with no title uses its URI, and an item with neither
     * leaves the text empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play asks the service to play this list's current index, or index 0 with no list,
            // from the start.
            if (id == R.id.play) {
                if (audioService != null)  {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio39554_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39554");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // only this list's cursor moves and the rows are redrawn, and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Each tap flips between SEQUENTIAL and SHUFFLE and shows a toast saying which is
                // on.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Controls -------------------------------------------------------------------------------------------------------

    private void startRefreshAction() {
        // Expands the refresh item's action view while a list is being expanded; with no menu yet,
        // the flag makes onCreateOptionsMenu start it once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu is not ready yet, so start the progress once it is created
        startProgressWhenReady = true;
    }

    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.action.LOAD",
                null, this, Audio39554_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39554_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.action.SAVE",
                null, this, Audio39554_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39554_playlist.json");
        // The list is placed in the manager's shared slot before the SAVE request starts, so the
        // manager has this list to write.
        Audio39554_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisibility(boolean playing) {
        // Pause shows only when playing and the service is on this list; play shows otherwise, so
        // exactly one of the two is visible whenever both buttons exist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                // Turning shuffle on only changes the tint and keeps the current image; off resets
                // the image and uses the inactive tint.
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

    private void setRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                // ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF the plain repeat icon;
                // only OFF uses the inactive color.
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so quick taps replace the text instead of queueing one
            // toast after another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Looked up once and cached; this lookup also gives hideTitleBlink the view it needs.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even if the view is missing, so the title can be saved, restored
        // and compared with the no-track text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void hideTitleBlink() {
        // Does nothing until setCurrentTime has found the time view; otherwise it stops the blink
        // and leaves the time visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other list are ignored, so a service playing another screen's
            // tracks does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown name, so the STATE extra has to carry a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateControls();
                        setPlayPauseVisibility(true);
                        hideTitleBlink();
                        break;
                    // A pause shows the play button and starts blinking the elapsed time.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // While the next track prepares, the title follows the service and the bar
                    // goes back to 0:00 with pause shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        hideTitleBlink();
                        // Clears the title on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the per-track state shown by the adapter
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows the no-track string; a real text while the service
                // is stopped and the title is not already the no-track string blanks the title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A service error message takes the title slot until the next title change.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service's list is replaced only when a service exists and holds no list or
                // the same list; a service playing another list is left alone.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the saved modes, is attached to the service, and is shown.
                // It is saved again at once, and if this list is paused in the service the elapsed
                // time starts blinking.
                Playlist loadedList = Audio39554_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshAdapter();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt through expansion, which also saves
                // it afterwards.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for a loaded list, but without a save here, since the
                // expansion request already asked the manager to save, and the refresh progress
                // stops.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio39554_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshAdapter();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAction();
            } else if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39554.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_LOADING:

                            break;
                        case ERROR_SAVING:

                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track over to a new copy of the same list. If the
         * service's list is not equal to this screen's list but is the same playlist, the index
         * comes from the service's list when its item matches the playing item; otherwise the new
         * list is searched by item, then by URI. The player state is copied and the list goes to
         * the service with start position 0. A service holding another playlist is left unchanged.
         */
        private void attachPlaylist(com.dalvitix.dev11.englishaudiobiblenrsv.Playlist pl) {
            if (audioService != null && pl != null) {
                com.dalvitix.dev11.englishaudiobiblenrsv.Playlist previousPl = audioService.getPlaylist();
                if (previousPl != null) {
                    Playlist.checkState();
                    if (!previousPl.isEqualTo((Object) playlist)) {
                        if (!previousPl.isSamePlaylist(pl)) {
                            return;
                        }
                        // Example: the service's list is on index 4 and that item is the playing
                        // one, so the new list is set to 4. If the order changed, the playing item
                        // is looked up in the new list, say at 7; when it cannot be found the
                        // index is -1 and the current index is not changed.
                        int playlistIndex = previousPl.getCurrentIndex();
                        if (playlistIndex == -1 ||
                                !AudioItem.areSame(previousPl.getItem(playlistIndex),
                                        audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            playlistIndex = -1;
                            if (currentItem != null) {
                                playlistIndex = pl.indexOf(currentItem);
                                if (playlistIndex == -1) {
                                    playlistIndex = pl.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        if (pl.isValidIndex(playlistIndex)) {
                            pl.setCurrentIndex(playlistIndex);
                        }
                    }
                    pl.playerState = audioService.getState();
                }
                audioService.setPlaylist(pl);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Brings cache records in line with the files on disk and with the player. activity has to be
     * assigned before execute, since every step dereferences it; the result is a Boolean saying
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39554 activity;

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // Rows are redrawn only when the task ran to the end and changed at least one record.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean offlineMode = false;
            boolean autoDownload = false;
            // Runs only with a list and a bound cache service; without the audio service only the
            // file checks in the second loop run.
            if (activity.playlist != null && activity.cacheService != null) {
                offlineMode = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For another list the active item is AudioItem.empty(), so the playing-state
                    // updates below apply only to this list's current track.
                    boolean isMatchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = isMatchingPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    for (int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isActiveItem = audioItem.isSameAs(activeItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked cached keeps that mark only if offline mode is
                                // on and its file exists; with caching disabled exists stays
                                // false, so every cached entry is marked unsaved.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (offlineMode &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not marked cached becomes saved
                                    // when its file is present and goes back to NONE when it is
                                    // not.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (offlineMode &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setSaved(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item is requested now if it can
                                // be downloaded and is not a live stream.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadUrl(audioItem.uri);
                                    }
                                } else {
                                    // Any record still shown as PLAYING or STREAMING that is not
                                    // the active track of this list is set to STOPPED.
                                    if ((state == CacheState.PLAYING ||
                                            state == CacheState.STREAMING) &&
                                            (!isMatchingPlaylist || !isActiveItem)) {
                                        activity.cacheService.setState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // update the currently active track
                            if (isMatchingPlaylist && isActiveItem) {
                                // The active track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (offlineMode &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (offlineMode &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setSaved(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    // Media player management ----------------------------------------------------------------------------------------
    /** Whether the audio service is bound */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not ask for a second
     * binding before the first connects.
     */
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder and marks it bound before refreshing the controls.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Blink the elapsed time while this playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // If the audio service already has a matching playlist, then re-use the same one
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service's list is the same playlist, this screen adopts the service's
                // object so both work on one index; a service with no list or an empty list gets
                // this screen's list; a service holding a different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Example: a pending track 2 plays only if the service is stopped, or paused on
                // another list; the pending value is cleared either way.
                if (pendingAutoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are set after binding because getShuffleMode and getRepeatMode can fall
            // back to the service's values.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Runs on every connection: merge is called with the name "audio_cache.dat", then
            // "Audio39554_cache.dat" is set as the current file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio39554_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The metadata loader is cleared together with the cache binding.
            metadataLoader = null;
        }
    };
    /** Reference to our bound Player Service */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Redraws the control bar from the service. With no service or another list playing, the bar
     * is disabled and reset to 0:00 with the no-track title. Otherwise the seek bar gets the
     * duration as its maximum, a position or duration of -1 shows 0:00, and progressUpdater is
     * scheduled one second ahead while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing real is shown, so an
                    // error message or a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; the service seeks only when it plays this list,
                        // but the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                setPlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    // Constants ------------------------------------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for the track context menu; onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_REMOTE = 15;

    /**
     * Request codes shared by the permission requests and the pending-action switch; 50 is used
     * only for the write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /** Maximum age of a saved playlist before it is reloaded */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // Inner subclasses -----------------------------------------------------------------------------------------------

    private boolean cacheServiceBound = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader metadataLoader;

    // Timers ---------------------------------------------------------------------------------------------------------
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible; hideTitleBlink stops it
     * and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Moves the seek bar and time once a second while the service plays and reschedules itself; it
     * stops when playback stops, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Media player variables -----------------------------------------------------------------------------------------
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts at -1 and is passed to AudioLabels.getLabel when the share text comes out empty.
     */
    int trackIndex = -1;

    // Appearance -----------------------------------------------------------------------------------------------------
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color.WHITE is 0xffffffff, so the mask keeps white but lowers alpha to 0xdf, about 87%
     * opacity; applyThemeColors replaces it when the theme supplies a color.
     */
    private int activeColor = Color.WHITE & 0xdfffffff;
    private int inactiveColor = Color.WHITE & 0xdfffffff;

    // Activity state information -------------------------------------------------------------------------------------

    /** The playlist shown by this activity. */
    private Playlist playlist;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Non-null only while the menu contains the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was asked for before the menu existed; onCreateOptionsMenu starts the
     * progress and startRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the menu; true for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open; saved across recreation and cleared by its OK and
     * cancel handlers.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int layoutBackgroundColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** Display rotation when the activity was created. */
    private int displayRotation = -1;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean retainingInstance;
    /** Audio item whose track info is being retrieved */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written by a fetch listener is seen by the other readers of isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * -1 means no pending sound request; it holds one of the REQUEST_SET codes while the
     * permission steps run.
     */
    private int pendingType = -1;
    /**
     * Track index for the pending sound request, or -1 when none.
     */
    private int pendingIndex = -1;
    /**
     * -1 means no auto-play; otherwise the track to start once both the list and the service are
     * ready.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean pendingAutoPlay;
}
