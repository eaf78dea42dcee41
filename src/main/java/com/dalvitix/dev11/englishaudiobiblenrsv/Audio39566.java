/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control bar, driven by a bound
 * AudioService that does the playing. The playlist is either built directly from resource arrays
 * or, when expandable, loaded, expanded and saved by the Audio39566_PlaylistManager service, whose
 * results come back as local broadcasts; the audio service reports state, position and text the
 * same way. onCreate obtains the playlist, onStart binds the audio and cache services and
 * registers the receivers, and onStop saves the playlist and undoes all of that. Shuffle and
 * repeat modes persist in shared preferences, and the track context menu offers info, sharing,
 * downloads and setting a track as a ringtone, notification or alarm sound behind permission
 * checks.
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
 * Acts as its own click listener for the control bar buttons and as the playlist adapter's
 * track-click and context-menu callback, so every user action on this screen is dispatched from
 * methods of this one class.
 */
public class Audio39566 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackClickListener {

    /**
     * Ids for the managed-dialog API: ID_GETTING_TRACK_INFO_DIALOG shows a spinner, and its
     * onPrepareDialog branch starts the metadata fetch; ID_TRACK_INFO_DIALOG shows the result once
     * showTrackInfo has filled the trackInfo fields.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onCreateTrackContextMenu puts the action in the group id and the
     * track's playlist index in the item id, and onContextItemSelected switches on the group to
     * choose the action for that index, so these values must stay distinct.
     */
    private static final int MENU_GROUP_RINGTONE_SUBMENU = 1;
    private static final int MENU_GROUP_NOTIFICATION_SUBMENU = 2;
    private static final int MENU_GROUP_ALARM_SUBMENU = 3;
    private static final int MENU_GROUP_SHARE_SUBMENU = 4;
    private static final int MENU_GROUP_TRACK_INFO_SUBMENU = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_SUBMENU = 11;
    private static final int MENU_GROUP_DOWNLOAD_SUBMENU = 12;
    private static final int MENU_GROUP_UNPIN_SUBMENU = 13;
    private static final int MENU_GROUP_PLAY_SUBMENU = 14;
    private static final int MENU_GROUP_PLAY_NOW_SUBMENU = 15;
    private static final int MENU_GROUP_PAUSE_SUBMENU = 16;
    private static final int MENU_GROUP_STOP_SUBMENU = 17;
    private static final int MENU_GROUP_PRIORITIZE_SUBMENU = 18;
    private static final int MENU_GROUP_DELETE_SUBMENU = 19;

    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity; isAdEnabled asks it whether ads apply
     * under the "none" key.
     */
    private static ActivityHelper helper = new ActivityHelper();

    @Override
    protected final boolean isAdEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39566_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Kept so savePlaybackState can read the first fully visible row and updateAdapter can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Inflates the control bar, wires the buttons and the list, restores saved UI state, then
     * obtains a playlist in one of three ways: waits for a load or expansion the playlist manager
     * is already running, asks the manager to load its saved copy, or builds one straight from
     * resource arrays. Binding to the audio service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the saved state shows the track info dialog was open or an item's info was
        // still being fetched; it then makes loadPlaylist use a maximum age of 0 instead of one
        // day.
        boolean onrestore = false;

        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39566_activity_title);

        // The stub swaps in the music controls layout. setInflatedId(-1), which is View.NO_ID,
        // lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The layout must contain R.id.recycler, since this result is used without a null check.
        // Fixed size lets RecyclerView skip relayout of the list itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the fields written by onSaveInstanceState under the same keys. onrestore
        // becomes true when the info dialog was showing or an item's info was being fetched.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            onrestore = showingTrackInfo;
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                onrestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last shown title back; setTrackTitle writes the same value into statusText
            // again.
            if (statusText != null)
                setTrackTitle(statusText);
            // refreshAnimating is true when the spinner was requested before the menu existed, so
            // onCreateOptionsMenu can start it once the refresh item is available.
            refreshAnimating = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack; after recreation the bundle exists and the
        // value stays -1, so rotating the screen does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; updateAdapter and the service connection only start track 0
        // while it is true.
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will supply the playlist. The expandable
        // flag is recomputed only on a fresh start, because a restored bundle already carries it.
        if (Audio39566_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audio39566_track_types, R.array.Audio39566_track_files);
                playlistExpandable = refreshNeeded;
            }
            // Only expansion shows the refresh spinner; a plain load runs without it.
            if (Audio39566_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists come from the manager's saved JSON file, and the refresh menu
            // item is kept. The maximum age of 86400000 ms is 24 hours; after a restore with the
            // info dialog pending, 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39566_track_types, R.array.Audio39566_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(onrestore ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types) with the saved shuffle and repeat
                // modes, and shown at once without any manager round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio39566/playlist_342287_214224_39566";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio39566_track_files, R.array.Audio39566_track_titles,
                        R.array.Audio39566_track_descriptions, R.array.Audio39566_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in lastRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyColors derive the item color from the toolbar theme.
        applyColors(-1);
    }
    // -1 means: take the item color from the toolbar theme
    private void applyColors(int toolbarItemColor) {
        // toolbarColor becomes the theme's text color or the given color, and inactiveColor a
        // secondary text color derived from the theme and toolbarColor. Transport buttons, title
        // and times use toolbarColor, while shuffle and repeat start in inactiveColor until
        // updateShuffleIndicator and updateRepeatIndicator recolor them for the active mode. With
        // -1 and no toolbar theme (resource id 0), toolbarColor keeps its previous value.
        if (toolbarItemColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else
            toolbarColor = toolbarItemColor;
        // inactiveColor falls back to toolbarColor when the theme attribute is missing.
        inactiveColor = toolbarColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this,
                    toolbarTheme), toolbarColor);
        }

        ImageView iv;
        TextView tv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(toolbarColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(toolbarColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(toolbarColor);
    }
    @Override
    protected final void applyThemeColors(final int controlsBackgroundColor,
                               final int toolbarItemColor) {
        // -1 leaves the controls background untouched; the item colors are reapplied through
        // applyColors either way.
        if (controlsBackgroundColor != -1) {
            controlsColor = controlsBackgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }
        applyColors(toolbarItemColor);
    }
    /**
     * Mirror of the text last given to setTrackTitle. updateControls and the receivers compare it
     * with the no_track string to decide whether to overwrite or blank the title, and it is saved
     * across recreation.
     */
    private String statusText;

    @Override
    public void onTrackClick(int index) {
        // Negative indices are ignored, so nothing plays and no analytics event is sent.
        if (index < 0)
            return;
        playTrack(index);
        Analytics.trackEvent("Audio", "Play", "Audio39566");
    }



    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Moves the playlist cursor, then, only when the adapter has an item at that index and the
     * service is known, hands this playlist to the service, resets the start position and
     * auto-resume, and sends the play action with the track index. If the connection is not bound
     * it binds with the same intent; otherwise the controls refresh at once.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next updateControls overwrite the title with the
                // service's now-playing text, because that update runs whenever titleView is null.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from getPreferences, which holds
     * the list position and player state written by savePlaybackState.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and to this playlist, updates the icon, stores the enum name
     * under REPEAT_MODE with a synchronous commit, and shows the message only when it is
     * non-empty. getSavedRepeatMode reads the name back with valueOf, so renaming enum constants
     * would make stored values fail to parse.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Sets the order mode on both the activity playlist and the service's playlist. Switching to
     * SHUFFLE reshuffles the activity list and reshuffles the service list only when it does not
     * already have the same order as the activity list, so two lists sharing one order are not
     * shuffled twice. Switching to SEQUENTIAL only changes the mode here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playerMode,
                                final String message) {
        if (playlist != null) {
            playlist.shuffleMode = playerMode;
            if (playerMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playerMode;
            if (playerMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playerMode);
        final SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playerMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing was stored; for example a stored ONE_TRACK
     * returns ONE_TRACK. valueOf throws IllegalArgumentException for a name that is not a
     * constant. The playlist and service fallbacks below run only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode value = null;
        final SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            value = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }
    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing was stored; a stored SHUFFLE
     * returns SHUFFLE. An unknown name makes valueOf throw, and the fallbacks below run only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode value = null;
        final SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            value = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }
    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
     * plus the player state name and current track when a playlist exists. updateAdapter reads
     * listIndex back to scroll the list. Without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        final int listIndex = (index != -1) ? index : 0;
        final SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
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
    /**
     * Binds both services and registers the three receivers. bindRequested stays true from this
     * bind request until onStop, so a second onStart before the connection arrives does not bind
     * again. Receivers are registered only while their field is null, and onStop nulls them after
     * unregistering, keeping registration one-to-one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);


        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not already running.
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);


            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for state, now-playing text, position, track change and errors arrive
        // through the local broadcast manager, so they stay inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
        }
        // Result broadcasts of the playlist manager: loaded, not loaded, saved, expanded or error.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
        }
        // Shows the disabled, no-track state until playerConnection supplies the service and calls
        // updateControls again.
        updateControls();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: an EXPANDED status requests expansion
        // again, and a SAVED status loads the saved copy with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status =
                    Audio39566_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Persists list position and player state each time the screen leaves the foreground.
        // configChanging is set true only by onRetainCustomNonConfigurationInstance.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
            // Loads a fresh ad into the same container onCreate used.
            AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist when the screen stops, skipped while the manager reports a
        // save or expansion in progress.
        if (playlistExpandable &&
                !Audio39566_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task refers to this activity, so it is cancelled when the screen stops.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Resetting bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle and updateControls look them up again; a
        // null seekBar also ends the progressUpdater loop on its next run.
        titleView = null;
        seekBar = null;
        // Also clears refreshAnimating, so the next menu creation does not resume the spinner.
        stopRefreshAnimation();
    }
    @Override
    protected void onDestroy() {
        // Cancels any running metadata task and stops the blink timer before the activity is torn
        // down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the ones onCreate reads. The info dialog's scroll offset is captured only
        // while it is showing, so onPrepareDialog can scroll back to it after recreation.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays and save
     * it to Audio39566_playlist.json afterwards. Only resource ids travel in the intent, so the
     * manager first gets, through setCurrentPlaylist, a playlist built with the path, saved modes
     * and this class as owner but no tracks. The result returns as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39566_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio39566/playlist_342287_214224_39566";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39566_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39566_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39566_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39566_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39566_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39566_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. With a playlist and a connected service it settles a pending play request: the
     * launch intent's AutoPlayTrack first, then autoPlayPending for track 0. With neither request
     * the method returns early.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio39566));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) oldAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // listIndex was stored by savePlaybackState; 0 scrolls to the top when nothing was
            // stored.
            final int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist. The request is dropped either way, so it never fires on a later reload.
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * Asks the manager to load Audio39566_playlist.json, passing maxAgeMillis as the maximum age;
     * the 86400000 used by callers is one day. PlaylistManagerReceiver takes the result:
     * PLAYLIST_LOADED installs the playlist and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.action.LOAD", null,
                this, Audio39566_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39566_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    /**
     * The manager takes the playlist from its static current-playlist slot rather than the intent,
     * so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.action.SAVE", null,
                this, Audio39566_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39566_playlist.json");
        Audio39566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service's list differs from
        // the activity playlist and is not the same playlist as the new one, the service keeps its
        // own list. Otherwise the service's current index is reused if it still points at the
        // playing item; if not, that item is searched in the new list by identity, then by URI.
        // Example: index 2 no longer matches, the playing item sits at 5 in the new list, so its
        // cursor becomes 5.
        if (audioService == null || newPlaylist == null)
            return;
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The new playlist takes over the service's playback state before it replaces the
            // service's list.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }
    /**
     * True only when a service is known and holds the same playlist as this screen; controls,
     * seeking and service broadcasts are all gated on it.
     */
    private boolean isPlaylistInService() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Set by playerConnection and cleared in onDestroy, so every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask loadTask;
    private View trackInfoView;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can write them and
     * onPrepareDialog can fill the dialog again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is pending or running.
     * Cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared against a track URI by isNewInfoUrl; volatile so a value written on one thread is
     * seen by the others.
     */
    volatile String lastInvalidUrl;
    /**
     * True when the playlist comes from the manager's file, which enables saving in onStop and the
     * reload paths in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Refresh action item, present only when refreshNeeded; refreshAnimating records a spinner
     * request made while this is still null.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After playerConnection adopts the service's copy, this field
     * and the service refer to one object.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    private int currentTrackIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held across the permission
     * flows; -1 in either means no request is pending.
     */
    private int pendingSoundType = -1;
    private int pendingSoundTrack = -1;
    private Toast statusToast = null;

    /**
     * Fallback item colors until applyColors takes them from the theme.
     */
    private int toolbarColor = -536870913;
    private int inactiveColor = -536870913;
    private int controlsColor;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection; bindRequested
     * covers the gap between bindService and the connection callback.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share context menu items and their handlers.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareOption = true;

    /**
     * Phase of the blink timer: whether the next tick shows or hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo and the info error paths rely on this to touch views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; updateAdapter or
     * playerConnection acts on it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Expands the refresh item's action view. Before the menu exists it only sets
     * refreshAnimating, and onCreateOptionsMenu calls this again once refreshItem is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and clears the deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Re-reads the seek bar and syncs it with the service. When the service holds this playlist,
     * the bar is enabled, its maximum is the track duration, a position of -1 shows as 0:00, and
     * progressUpdater is scheduled one second out while playing. Otherwise everything resets to
     * the no-track state and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistInService()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached, no
                    // text has been shown, or the placeholder is showing, so an error message set
                    // by a broadcast is not overwritten here.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)) ) {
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
                // A new listener replaces the previous one on every call. fromUser filters out the
                // setProgress calls made by progressUpdater and the receivers, and drags seek the
                // service only while it holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistInService()) {
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Also records no_track in statusText, which later title updates compare against.
                setTrackTitle(getString(R.string.no_track));

                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Shows exactly one of play or pause. Playing counts only when this playlist is in the
     * service, so another playlist playing in the background still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistInService();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and switches to the active color; SEQUENTIAL and any
        // other value restore the shuffle icon in the inactive color.
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp) );
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp) );
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active
        // color, ALL_TRACKS the plain icon in the active color; icon and color together
        // distinguish the three states.
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp) );
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp) );
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    final int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses a single Toast, so a quick series of messages replaces the text in place instead of
     * queueing; null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text == null || text.length() == 0)
            return;
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(text);
            statusToast.show();
        }
    }
    /**
     * The view is looked up on first use and cached; onStop clears titleView but not this one.
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so saved state still carries the
     * latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * Ends blinking and leaves the time visible; does nothing until currentTimeView has been
     * looked up by setCurrentTime.
     */
    private void showCurrentTime() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            final TextView v = currentTimeView;
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once per second while playing. Each run reschedules itself only if the
     * service is still playing and seekBar is non-null, so pausing, stopping or onStop, which
     * nulls seekBar, ends the loop. A position of -1 displays 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Receives the SetRingtoneService result broadcasts registered in onStart, matching the
     * success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's current playlist with the saved modes, sync it to the service and redraw;
     * PLAYLIST_NOT_LOADED starts an expansion; ERROR stops the spinner when the failure happened
     * during expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it asks whether the service had no
                // list or was holding the previous playlist; only then is the new one pushed to
                // the service below.
                final boolean servicePlaylistActive =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences rather than from the loaded file, so the user's
                // latest choice applies to the loaded list.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist playl = Audio39566_PlaylistManager.getCurrentPlaylist();
                // Without a playlist from the manager the broadcast is ignored, leaving the
                // current list as it is.
                if (playl == null)
                    return;
                playlist = playl;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                updateAdapter();
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
                // Saves the list back through the manager after the modes have been applied to it.
                savePlaylist();
                if (servicePlaylistActive) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                updateControls();
                // A paused track in this playlist makes the current time blink, as the Paused
                // state broadcast does.
                if (isPlaylistInService()) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load, taken before the playlist field changes.
                final boolean servicePlaylistActive =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist playl = Audio39566_PlaylistManager.getCurrentPlaylist();
                if (playl != null) {
                    playlist = playl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39566.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name and valueOf throws for any other string.
                // Only ERROR_EXPANDING stops the spinner; save and load errors change nothing
                // here.
                final String status = intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Mirrors service broadcasts onto the controls. Every broadcast is dropped unless this
     * screen's playlist is the service's, so another playlist's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistInService())
                return;
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                // STATE holds a PlaybackState name, parsed with valueOf, which throws on a missing
                // or unknown name.
                final String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing switches to the pause button early and resets the time to 0:00
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full updateControls, which also restarts the one-second
                    // progress updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Paused starts blinking the current time; showCurrentTime in the other states
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    // Stopped resets bar and time, and blanks the title unless it already shows
                    // the placeholder, keeping placeholder and blank distinct.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only update an existing bar; they do not look up the view.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. When the service is stopped and the title
                // shows something other than the placeholder, the new text is blanked instead, as
                // in the Stopped case.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null) { if (audioService.getState() ==
                    AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(
                            getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until a later text or state update
                // overwrites it.
                final String errorMessage =
                        intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service through serviceRef; audioService is null if the
                // reference returns null, and the checks below allow for that.
                audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
                serviceBound = true;
                // Controls refresh first, so the bar reflects whatever the service is already
                // playing.
                updateControls();
                if (audioService != null) {
                    if (isPlaylistInService()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
                // An empty service adopts this playlist. If the service already holds the same
                // playlist, this screen adopts the service's instance instead, so cursor and state
                // are shared and the adapter shows it. A different non-empty playlist in the
                // service is left untouched.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter adapter =
                                    (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Same rule as updateAdapter for the launch request, but autoPlayPending here
                    // starts track 0 without checking the service state.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators are drawn from the saved modes once the service is known.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the bound flag is reset; audioService keeps its last reference.
                serviceBound = false;
            }
        };
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Calls mergeAndDelete with the shared audio_cache.dat name, then makes
                // Audio39566_cache.dat the current file.
                audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
                cacheBound = true;
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.setCurrentFile("Audio39566_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                // metadataLoader is dropped together with the cache service.
                metadataLoader = null;
            }
        };
    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper =
            new BlinkTimer(new Runnable(){
                // Each tick flips the current time between visible and invisible; blinkVisible
                // holds the state for the next tick. Nothing happens until currentTimeView exists.
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Reconciles the cache service's per-track records with the files on disk and with playback,
     * off the main thread, then redraws the list if anything changed. The activity field must be
     * set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39566 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(final Object o) {
            // The Boolean from doInBackground is acted on only if the task was not cancelled.
            final Boolean result = (Boolean)o;
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final Object doInBackground(Object[]args) {
            boolean updated = false;
            // Nothing happens without both a playlist and a connected cache service, and the
            // result is then false.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                final boolean offlineCachingIsEnabled = CacheSettings.isCacheEnabled();
                final boolean downloadQueueIsEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    updated = false;
                    // The service's current item is used only when it plays this playlist;
                    // otherwise items are compared against AudioItem.empty().
                    final boolean servicePlaylistActive =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = servicePlaylistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel from onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String key = item.uri;
                        final boolean itemIsCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(key)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(key);
                            // A record marked cached loses that mark when offline caching is off
                            // or its file name is empty or missing on disk. A DOWNLOADED record is
                            // marked saved when caching is on and its file exists, and reset to
                            // NONE otherwise.
                            if (cacheItem.cached) {
                                if (!offlineCachingIsEnabled ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setSaved(key, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (offlineCachingIsEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                                activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setSaved(key, true);
                                } else {
                                    final CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                    activity.audioCacheService.setState(key, state);
                                }
                                updated = true;
                            }
                            // A QUEUED item starts downloading when auto-download is on and the
                            // item is downloadable and not a live stream; a PLAYING or STREAMING
                            // item that is not the service's current track becomes STOPPED.
                            final CacheItem.CacheState currentState = cacheItem.state;
                            if (downloadQueueIsEnabled &&
                                    currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadUrl(item.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) &&
                                    (!servicePlaylistActive || !itemIsCurrent)) {
                                activity.audioCacheService.setState(key,
                                        CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED when paused; other service states leave its record as it was.
                        if (servicePlaylistActive && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(key,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(key,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(key,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached and downloaded rules apply; a
                    // cached item whose file is still present is skipped with no update.
                    updated = false;
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String key = item.uri;
                        if (activity.audioCacheService.containsItem(key)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                if (!offlineCachingIsEnabled ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setSaved(key, false);
                                } else {
                                    continue;
                                }
                                updated = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (offlineCachingIsEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                                activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setSaved(key, true);
                                } else {
                                    final CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                    activity.audioCacheService.setState(key, state);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

            }

            // True when any record changed, which makes onPostExecute redraw the list.
            return new Boolean(updated);
        }
    }
    /**
     * OK and Cancel share one listener that switches on the button id; dismissing the dialog goes
     * to the cancel listener instead.
     */
    private void showPermissionDialog(final String requestText,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(requestText)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Requests storage write permission before setting a sound. The type (1 ringtone, 2
     * notification, 3 alarm) is also the request code, so onRequestPermissionsResult maps the code
     * back to the sound kind and takes the index from pendingSoundTrack. With permission already
     * granted the sound is set at once and the pending values cleared.
     */
    private void checkStoragePermission(final int type, final int index) {
        pendingSoundType = type;
        pendingSoundTrack = index;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests explaining first, the rationale dialog asks; OK sends the
            // request with pendingSoundType as the code, and Cancel or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio39566.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingSoundTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingSoundTrack = -1;
                            }
                        });

            } else {
                // the sound type doubles as the permission request code
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingSoundTrack = -1;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Codes 1 to 3 are the sound types from checkStoragePermission; an empty result array, as
        // after an interrupted request, sets nothing. Pending values are cleared for every code
        // afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundTrack = -1;
    }
    /**
     * Shows a rationale dialog; OK opens the system screen where the user lets this package modify
     * system settings, returning through onActivityResult with RESULT_WRITE_SETTINGS. The pending
     * type and index wait until then, while Cancel or dismissal clears them.
     */
    private void checkWriteSettingsPermission(final int type, final int index) {
        pendingSoundType = type;
        pendingSoundTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                                startActivityForResult(intent,RESULT_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingSoundTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundTrack = -1;
                    }
                });
    }
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; on older versions no runtime check
        // applies and the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Called when a metadata fetch ends, possibly off the main thread, so the UI work is
        // posted to the handler. The fetch state is cleared first so a new request can start.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    String title;
                    String shoutcast;
                    String album;
                    String artist;
                    String year;
                    String description;
                    final String newLine = System.getProperty("line.separator");
                    // Song title and stream status lines are used only for a real metadata result.
                    // Example: item title Intro with song title Part 2 gives Intro, two line
                    // separators, then Part 2.
                    if (info != null && info != StreamMetadata.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            title = item.title +
                                    newLine + newLine +
                                    info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; listener
                        // counts and bitrate follow on separate lines.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)+
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;

                        shoutcast = "";
                    }
                    // Album, artist and year are left empty here, so onPrepareDialog hides those
                    // sections; only the description comes from the item.
                    album = "";
                    artist = "";
                    year = "";
                    description = item.description;
                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    // A new dialog starts at the top, and showingTrackInfo tells onPrepareDialog
                    // to fill it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    // The analytics label tells whether this URL was the one last recorded as
                    // invalid.
                    if (isNewInfoUrl(item.uri))
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
    }
    private boolean isNewInfoUrl(final String url) {
        // False for a null URL or the URL held in lastInvalidUrl; the live-stream path answers
        // that case with empty metadata instead of fetching.
        return url != null && !url.equals(lastInvalidUrl);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position. OK and cancel both clear
        // showingTrackInfo, so saved state records the dialog as closed.
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case ID_GETTING_TRACK_INFO_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog so the next
                // request creates it afresh; with no task running, cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs each time a managed dialog is shown, including after recreation, so both branches
        // rebuild their content from fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case (ID_TRACK_INFO_DIALOG):
                // The title falls back to track_has_no_title. For every other section, heading,
                // divider and text are shown together when its text is non-empty and hidden
                // together otherwise.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);

                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it happens after layout, restoring
                            // trackInfoScrollY; it only runs when a description is shown.
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {

                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case ID_GETTING_TRACK_INFO_DIALOG:
                // Starts the fetch that matches the item: live streams use MetadataFetchTask
                // unless their URL is the remembered invalid one, assets use AssetInfoTask on an
                // opened file descriptor, and all other items use FileMetadataTask on the URI.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewInfoUrl(item.uri)) {
                            trackInfoItem = item;
                            final Audio39566$TrackLoadCallback callback = new Audio39566$TrackLoadCallback(this, item);
                            final MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // A known invalid stream URL skips the network and opens the dialog
                            // with empty metadata.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final Audio39566$TrackMetadataCallback callback =
                                new Audio39566$TrackMetadataCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                final String fileName = item.uri;
                                // Assets are opened at folder/url when the playlist has a folder
                                // and at url alone otherwise, including while no playlist is loaded.
                                final String folder = playlist != null ? playlist.folder : null;
                                final String file = folder != null && !"".equals(folder) ?
                                        folder + "/" + fileName : fileName;
                                final AssetFileDescriptor assetDesc =
                                        getAssets().openFd(file);
                                assetTask.execute(new AssetFileDescriptor[]{assetDesc});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showToast(
                                                    getString(R.string.error_getting_info_for,
                                                            item.title));
                                            removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileMetadataTask fileTask = new FileMetadataTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to inspect, the spinner closes and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                                showToast(getString(R.string.unable_to_load_info));
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Pins share to the toolbar with its icon or removes it, and keeps the refresh item only
        // when the playlist can be refreshed. A spinner requested before the menu existed is
        // started now that refreshItem is set. The menu is finished by the base class's
        // createOptionsMenu.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu radio items from the saved modes each time the menu opens; an
        // unmatched repeat mode falls through to off.
        MenuItem item;
        SubMenu sub;
        MenuItem mode;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                final Playlist.ShuffleMode playerMode = getSavedShuffleMode();
                mode = sub.findItem(
                        playerMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null)
                    mode.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                mode = sub.findItem(repeatModeId);
                if (mode != null)
                    mode.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled counts items processed here; while it stays 0 the base class decides. The
        // shuffle items leave it at 0, so their result comes from super, and repeat items count
        // only with a playlist loaded.
        int handled = 0;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled += 1;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled += 1;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled += 1;
                }
                break;
            case R.id.refresh:
                // Refresh saves the list position, then rebuilds the playlist from the resources
                // through the manager.
                savePlaybackState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio39566");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled += 1;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled += 1;
                break;
            case R.id.share:
                // Share text: the service's now-playing text plus the URI when the current item is
                // remote; otherwise the playlist's current item; otherwise a label for
                // currentTrackIndex.
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareBody.length() > 0) shareBody += " ";
                        shareBody += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareBody = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to,
                            AudioLabels.getLabel(this, currentTrackIndex));
                }
                final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled += 1;

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                final Toast toast = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                handled += 1;
                break;
        }
        return handled > 0 || super.onOptionsItemSelected(item);
    }
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // Adds only the actions available for the track: info for a real item, ringtone when
        // allowed and the device has telephony, and notification, alarm and share when their flags
        // are set. Invalid indices get no menu.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO_SUBMENU, index, 0,
                    R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (canSetRingtone &&
                hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE_SUBMENU, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(MENU_GROUP_NOTIFICATION_SUBMENU, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(MENU_GROUP_ALARM_SUBMENU, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(MENU_GROUP_SHARE_SUBMENU, index, 0,
                    R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index; -1 goes to the base class.
        final int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        final int group = item.getGroupId();
        switch (group) {
            // Opening the progress dialog triggers the fetch for trackInfoItem in onPrepareDialog.
            case MENU_GROUP_TRACK_INFO_SUBMENU:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Downloads go straight to the cache service when connected, and otherwise as a
            // DOWNLOAD intent with autoplay off.
            case MENU_GROUP_DOWNLOAD_SUBMENU:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadUrl(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Resets the stored progress of the track to 0. If the track is the service's current
            // one, playback also seeks to the start; the list redraws when anything changed.
            case MENU_GROUP_PRIORITIZE_SUBMENU:
                if (audioService != null && playlist != null) {
                    boolean dataChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())  &&
                                playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        dataChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Cancels the track's download through the cache service; without a connection nothing
            // happens.
            case MENU_GROUP_UNPIN_SUBMENU:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Deletes the cached copy directly or, without a connection, through a DELETE intent.
            case MENU_GROUP_DELETE_SUBMENU:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Sound actions pass two checks in order: write-settings access, via
            // checkWriteSettingsPermission and onActivityResult when missing, then storage
            // permission in checkStoragePermission, which finally calls setAsSound.
            case MENU_GROUP_RINGTONE_SUBMENU:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        checkWriteSettingsPermission(1,
                                index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SUBMENU:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2,
                                index);
                    } else {
                        checkWriteSettingsPermission(2,
                                index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SUBMENU:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        checkWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares the selected item's text, falling back to a label when it is empty; a missing
            // item or playlist only shows a toast.
            case MENU_GROUP_SHARE_SUBMENU:
                if (canShare) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareBody = buildNowPlayingText(audioItem);
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this, currentTrackIndex));
                            }
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        } else {
                            final Toast toast =
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        final Toast toast =
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Pause applies only when the chosen track is the service's current track in this
            // playlist; stop below uses the same rule.
            case MENU_GROUP_PAUSE_SUBMENU:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())  &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_SUBMENU:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())  &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case MENU_GROUP_PLAY_SUBMENU:
            case MENU_GROUP_PLAY_NOW_SUBMENU:
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio39566");
                break;
            // Downloads the track and plays it when done: a PendingIntent for the AudioService
            // PLAY action carries the index, playlist id, manager prefix, title and a nested
            // PendingIntent wrapping the manager's load intent for the playlist file.
            case MENU_GROUP_DOWNLOAD_AND_PLAY_SUBMENU:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras count as the same, so with
                        // flags 0 a shared code would reuse an earlier intent's extras.
                        final int intentRequestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        final Intent playIntent = new Intent(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {

                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39566_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio39566_PlaylistManager.createLoadIntent(this,
                                "Audio39566_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this, intentRequestCode, playIntent,
                                0);
                        // A null PendingIntent means the play request could not be created, which
                        // a toast reports.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio39566");
                        } else {
                            final Toast toast =
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access granted and a request pending, continue
        // to the storage permission check; otherwise drop the request.
        if (requestCode == RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(pendingSoundType == -1 ||
                        pendingSoundTrack == -1)) {
                    checkStoragePermission(pendingSoundType, pendingSoundTrack);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // no phone.
        final TelephonyManager telephony =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private void setAsSound(final int index, final int soundType) {
        // Requires mounted external storage, a playlist, a valid index, a non-live item and, for
        // ringtones, a phone. SetRingtoneService then gets the item, the playlist folder and the
        // RingtoneManager type; each failed condition shows its own toast.
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        final Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    final Toast toast =
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final Toast toast =
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }
    private String getSoundTypeName(final int type) {
        // Maps a RingtoneManager type to its display name for the failure toasts; any other value
        // throws IllegalArgumentException.
        switch (type) {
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
    private String buildNowPlayingText(final AudioItem audioItem) {
        // Builds share text as the title, then artist, album and year joined by commas in
        // parentheses with empty parts skipped, then the URI for remote items, all wrapped in the
        // listening_to string. Example: title Intro, artist A, no album, year 2001 gives Intro (A,
        // 2001). Without a title the URI is used alone.
        final String shareBody;
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            final boolean hasText = title != null && title.length() > 0;
            if (hasText) {
                text = title;

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasDetails1 = artist != null && artist.length() > 0;
                final boolean hasDetails2 = album != null && album.length() > 0;
                final boolean hasDetails3 = year != null && year.length() > 0;
                if (hasDetails1 || hasDetails2 || hasDetails3) {
                    text += " (";
                    if (hasDetails1) {
                        text += artist;
                        if (hasDetails2) {
                            text += ", " + album;
                            if (hasDetails3) {
                                text += ", " + year;
                            }
                        } else {

                            if (hasDetails3) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (hasDetails2) {
                            text += album;
                            if (hasDetails3) {
                                text += ", " + year;
                            }
                        } else if (hasDetails3) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
            shareBody = text;
        } else {
            shareBody = text;
        }
        text = getString(R.string.listening_to, shareBody);
        return text;
    }
    @Override
    public void onClick(View view) {
        // Null views are ignored; each branch matches one control id.
        if (view == null)
            return;
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.trackEvent("Audio", "Play", "Audio39566");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service when it plays this playlist; otherwise only the
            // local cursor moves and the list redraws, without starting playback.
            if (isPlaylistInService()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                final Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistInService()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                final Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, announcing the new mode
            // with a toast.
            final Playlist.ShuffleMode playerMode = getSavedShuffleMode();
            if (playerMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // announced with a toast.
            final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
}
