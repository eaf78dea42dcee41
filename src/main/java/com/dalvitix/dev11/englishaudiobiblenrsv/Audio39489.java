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
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.dalvitix.dev11.englishaudiobiblenrsv.AudioService.PlaybackState;
import com.dalvitix.dev11.englishaudiobiblenrsv.CacheItem.CacheState;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.AdvanceReason;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.LoadMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.RepeatMode;
import com.dalvitix.dev11.englishaudiobiblenrsv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main audio activity.
 */
public class Audio39489 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackClickListener {
    /**
     * Ids for the managed dialog API (showDialog, onCreateDialog, onPrepareDialog): 2 is the
     * finished track-info dialog, 3 is the progress dialog whose preparation starts the metadata
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes for the storage permission, one per ringtone kind; the same value is stored in
     * pendingPermissionA, so onRequestPermissionsResult and onActivityResult can map it back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from the storage requests.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    private static boolean debugLogging = true;

    /**
     * Static, so every instance of this activity shares it; isAdEnabled asks it with the key
     * "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters and nulls it, which prevents double
     * registration across start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Index handed to AudioLabels.getLabel when no share text could be built from the current
     * track.
     */
    int pendingTrackIndex = -1;
    /**
     * Pending permission request as a pair: A holds the type (1 to 3) and B the playlist position.
     * Both are set before any request is shown and reset to -1 after a result, a denial or a
     * cancel, so -1 means nothing is pending.
     */
    private int pendingPermissionA = -1;
    private int pendingPermissionB = -1;

    /**
     * Set by audioServiceConnection when the service connects and cleared in onDestroy; most calls
     * into it are guarded by a null check or by isCurrentPlaylist.
     */
    @Nullable
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * iconColor colours the active controls and inactiveColor the idle shuffle/repeat indicators;
     * applyIconColor replaces both, while accentColor is only set when the theme supplies a
     * background colour.
     */
    private int iconColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int accentColor;

    /**
     * serviceBindRequested stops onStart from calling bindService again while an earlier bind is
     * still waiting for onServiceConnected; onStop clears both flags after unbinding so the next
     * start binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    @Nullable
    private AudioCacheService audioCacheService;
    /**
     * True from cache-service connection until disconnect or the unbind in onStop.
     */
    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * When set, showPlaylist or the service connection plays track 0 once and clears it; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * Flags that decide which track context-menu entries are added and which context-item handlers
     * act; with ringtone, notification and alarm false, those entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Toggled by the blink timer to flash the current play time
    private boolean blinkVisible = false;

    // UI
    @Nullable
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    @Nullable
    private ImageButton playButton;

    @Nullable
    private ImageButton pauseButton;

    @Nullable
    private SeekBar seekBar;

    @Nullable
    private TextView currentTimeView;

    @Nullable
    private TextView totalTimeView;

    @Nullable
    private TextView trackTitleView;

    /**
     * Mirrors the text of the track title view and is saved in the instance state; several places
     * compare it to the no_track string to decide whether the service's text may overwrite it.
     */
    private String statusText;

    /**
     * The value -1 means derive the colour from the toolbar theme's text colour; if the theme
     * attribute resolves to 0, iconColor keeps its previous value. Play, pause, previous, next and
     * the time/title texts get iconColor, while the shuffle and repeat indicators start with
     * inactiveColor.
     */
    private void applyIconColor(@ColorInt int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                final int fallbackContext = ThemeUtils.getThemeColor(this, theme);
                iconColor = ThemeUtils.getTextColor(fallbackContext);
            }
        } else {
            iconColor = color;
        }
        // Start the inactive colour from the active one so it still has a value when the theme
        // lookup below returns 0.
        this.inactiveColor = iconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final int fallbackContext = ThemeUtils.getThemeColor(this, theme);
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(fallbackContext, iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat begin in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to iconColor when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Called by the base activity with the theme colours; -1 for the background leaves accentColor
     * and the controls' background untouched, while the tint is always forwarded and -1 there
     * means theme-derived.
     */
    @Override
    protected final void applyThemeColors(@ColorInt int backgroundColor, @ColorInt int toolbarTintColor) {
        if (backgroundColor != -1) {
            this.accentColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.accentColor);
            }
        }
        applyIconColor(toolbarTintColor);
    }

    // List
    @Nullable
    private Playlist playlist;
    /**
     * Set when the refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate turns it on for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Track-info dialog state; kept in fields and the saved Bundle so onPrepareDialog can rebuild
     * the dialog after recreation without refetching.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the resource track list needs expanding through the playlist manager rather than
     * being built directly.
     */
    private boolean playlistExpandable;

    // Animated while the playlist is loading or expanding
    @Nullable
    private MenuItem refreshMenuItem;

    // Playlist index to play when the activity starts
    private int autoPlayTrackIndex = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Compared by isNewTrackInfo and saved in the instance state; volatile, so a write made on one
     * thread is seen by reads on another.
     */
    volatile String lastTrackInfoUrl;

    /**
     * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;

    // AudioItem associated with the current task
    AudioItem trackInfoItem;

    // For storing the info dialog track info so it isn't re-inflated
    private View trackInfoView;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader trackInfoDialogItem;

    // For blinking the current play time
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible and then flips it, so starting from false the
        // time label goes INVISIBLE, VISIBLE, INVISIBLE and so on; stopBlinking forces it back to
        // VISIBLE.
        @Override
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
     * Builds "title (album, artist, year)" using only the parts that are present, adds the uri for
     * remote items, falls back to the bare uri when there is no title, and wraps the result in the
     * listening_to format. Example: title "John 3", no album, artist "Reader", year "2001" gives
     * "John 3 (Reader, 2001)".
     */
    @NonNull
    private String getListeningText(@Nullable AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of album, artist or year is
                // non-empty, and the parts are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items carry their link in the shared text, separated from the title by
                // one space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;

            } else {
                // No title: the uri alone is used, and with no uri either the format receives an
                // empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * True only when both the service and the local playlist exist and the service is playing from
     * the same playlist; this gates seeks, incoming service broadcasts, skip forwarding and the
     * pause button.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A fixed-name preferences file, separate from getPreferences used by saveListPosition; it
     * stores the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity",
        Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, then the local playlist, then the indicator, persists it,
     * and shows the message only when it is non-empty; the options menu passes null for a silent
     * change.
     */
    private void setRepeatMode(@NonNull RepeatMode newValue, @Nullable String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }

        if (playlist != null) {
            playlist.repeatMode = newValue;
        }

        updateRepeatIndicator(newValue);

        // Persist the repeat setting
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newValue.name());
                // commit writes to storage synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist, then the service's copy gets the same
     * mode and is reshuffled only when its order differs from the local one.
     */
    private void setShuffleMode(@NonNull ShuffleMode newValue, @Nullable String message) {
        if (playlist != null) {
            playlist.shuffleMode = newValue;
            if (newValue == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = newValue;

            if (newValue == ShuffleMode.SHUFFLE) {
                // If the service list already has the local order, for example because the service
                // connection made both fields point to one object, a second shuffle is skipped so
                // the two lists don't drift apart.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(newValue);

        // Persist the shuffle setting
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newValue.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted mode with OFF as the default; valueOf never returns null, so the
     * fallback chain below runs only when getAudioPreferences yields null. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode with SEQUENTIAL as the default, read from the PLAYLIST_MODE
     * key.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
            ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so showPlaylist can scroll back to it, plus the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned for example by an empty list or when no row fits fully on
            // screen, is stored as row 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // Save the playlist state
                        editor.putString("playerState", playlist.playerState.name());

                        // Save the current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only user drags act; programmatic setProgress calls from broadcasts and progressUpdater
     * arrive with fromUser false and so never loop back into seekTo.
     */
    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The seek reaches the service only when it is playing this playlist, but the time
            // label follows the thumb either way.
            if (fromUser && audioService != null) {
                if (isCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }

                // Progress shares units with the seek bar maximum set from getDuration, and
                // TimeFormatter turns it into the label text.
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores dialog state from
     * the Bundle, reads the autoplay extra on a fresh start, then either asks the playlist manager
     * to load an expandable playlist or builds a fixed one from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39489_activity_title);

        // Fills the music_controls stub with the controls layout; NO_ID leaves the inflated root
        // with whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Specify the layout to inflate
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a check, so the content layout must provide
        // R.id.recycler; fixed size means adapter changes don't resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was under way at save time; together with showingTrackInfo
        // it picks a zero max age for the playlist load below.
        boolean startTrackInfoAtResume = false;

        // Set up the dialog state first
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was interrupted, so it is resumed when the progress
            // dialog is prepared again.
            startTrackInfoAtResume = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setStatusText both stores the text and pushes it into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation doesn't replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested asynchronously and comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a fixed playlist is built
        // synchronously and shown at once.
        if (!Audio39489_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39489_track_types,
                    R.array.Audio39489_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; zero is passed when the track-info dialog was showing
                // or being fetched.
                long maxAgeMillis = showingTrackInfo || startTrackInfoAtResume ?
                        0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds the playlist directly from the files, titles, descriptions and types
                // arrays, with the persisted shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio39489/playlist_342287_214224_39489";

                Playlist.PlaylistExpander seedExpander = expander.addTracks(this, R.array.Audio39489_track_files,
                        R.array.Audio39489_track_titles, R.array.Audio39489_track_descriptions,
                        R.array.Audio39489_track_types);
                seedExpander.loadMode = LoadMode.AUTOMATIC;
                seedExpander.shuffleMode = getShuffleMode();
                seedExpander.repeatMode = getRepeatMode();
                seedExpander.ownerClassName = getClass().getName();
                playlist = seedExpander.build();
                showPlaylist();
            }
        } else {
            // On a fresh start with the manager busy, the flags are computed here; on recreation
            // the values restored from the Bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39489_track_types,
                        R.array.Audio39489_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the progress if the playlist is still loading
            if (Audio39489_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The current display rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyIconColor take the colours from the toolbar theme.
        applyIconColor(-1);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Ads are enabled when the shared helper reports the key "none" as enabled.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39489_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService at most once per start cycle, binds the cache service, registers the
     * three receivers, and then refreshes the controls; until the service connects, updateControls
     * shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is re-read each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start up the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START",
            null, this, AudioService.class);
            // The bind intent carries the start action and player type 0 as an extra.
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already bound.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for five actions, all in the DEFAULT category.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");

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
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI from the current state
        updateControls();
    }

    /**
     * Turns manager results into screen state. LOADED swaps in the manager's playlist, applies the
     * persisted modes, merges it with the service and saves it back; NOT_LOADED starts an
     * expansion; EXPANDED does the same swap without saving and stops the spinner; ERROR stops the
     * spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the old local one; a service holding no playlist also counts as a
                // match, but a null service does not.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The persisted modes override whatever the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio39489_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist carries the service's current track and player state over and
                    // hands the new playlist to the service unless the service is on a different
                    // playlist.
                    mergePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();

                    savePlaylist();

                    // Re-links the service explicitly; startPosition 0 is the relink signal used
                    // throughout this class.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Force playlist to be relinked to the service
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // updateControls doesn't start blinking, so a paused track on this playlist is
                    // flagged here.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for LOADED, but the playlist is not saved here.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio39489_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Force playlist to be relinked to the service
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshProgress();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a string that names no PlaylistStatus constant.
                String statusText = intent
                .getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");

                PlaylistStatus status = null;
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        // Only an expansion failure affects the screen, by stopping the spinner;
                        // load and save errors leave it as is.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Receives the ringtone service's success and error broadcasts, registered in onStart and
     * unregistered in onStop; its branches update nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Drops every broadcast unless the service is playing this playlist, so playback from another
     * screen never touches these controls. Preparing shows the now-playing text and zeroes the
     * progress, Stopped zeroes the progress and clears the status, Playing refreshes the controls,
     * and Paused starts blinking the time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isCurrentPlaylist also guarantees audioService is non-null for the rest of this
            // method.
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, since valueOf
                // throws otherwise.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        // The pause button is shown while preparing so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Clear the progress timer and seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The status is cleared unless it already shows the no_track placeholder,
                    // which stays.
                    case Stopped:
                        resetProgressView();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Example: statusText "John 3" becomes ""; statusText equal to no_track is
                        // left alone.
                        if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        // updateControls also reschedules progressUpdater when the service reports
                        // playing.
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The play button returns, and the blinking time shows the position is held.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time field
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are rebound after any state change so each one reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same units as the seek bar maximum; a missing
                    // extra reads as 0.
                    int seekPos = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the status isn't the placeholder, matching the Stopped
                // handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setStatusText(nowPlayingText);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the status text as it was.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive takes no action for any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * For expandable playlists, checks the manager's status on return: a finished expansion is
     * expanded again, and a saved file is reloaded with a 24-hour (86400000 ms) max age; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the list if the playlist is still loading or ready to expand
        if (playlistExpandable) {
            AdManager.refresh();

            // Ads are refreshed before the status check.
            PlaylistStatus status = Audio39489_PlaylistManager.readStatus(this);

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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving here means the scroll row and current track survive even when the process is killed
     * after pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Overrides the base callback without doing anything.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache sync, unbinds both
     * services, unregisters the receivers, drops cached view references and stops the spinner,
     * which leaves onStart free to redo all of it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist again if it was expanded here
        if (playlistExpandable && !Audio39489_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background sync must stop before the services it uses are unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Clearing both flags lets the next onStart bind again; audioService itself stays set
        // until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregistered and nulled so onStart's null checks register fresh receivers.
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

        // Nulling these forces fresh lookups: updateControls re-finds the seek bar, and a null
        // title view makes it reload the status text from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears the deferred-start flag.
        stopRefreshProgress();
    }

    /**
     * Cancels any metadata fetch and stops the blink timer before the base teardown runs.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // Stopped here so the timer doesn't keep posting into a destroyed activity.
        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Flags a configuration-change recreation; the base class still supplies the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and track-info state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is under way; onCreate treats its presence as a fetch to
        // resume.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the scroll position of the track info
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is taken from the live dialog view only while it is showing;
            // otherwise onCreate reads its default of 0.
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

        // Keeps the spinner and refresh-action flags, so a rotation during expansion still shows
        // progress.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers an empty seed playlist with the manager, then sends EXPAND with the resource ids
     * of the four track arrays and the file name to save to; the outcome returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner starts meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio39489_PlaylistManager.class);

        // The seed carries path, load mode, persisted modes and owner class but no tracks; the
        // manager fills it from the array ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio39489/playlist_342287_214224_39489";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Stored with the manager before the intent is sent.
        Audio39489_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids travel rather than contents; the manager resolves them itself.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio39489_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio39489_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio39489_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio39489_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
        "Audio39489_playlist.json");
        // Requests that the expanded list be written to the playlist file afterwards.
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Show that we are expanding the playlist
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
     * row, and then handles a pending autoplay. An explicit index wins over autoPlayPending, and
     * either plays only when the service is stopped or paused on another playlist.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its context and both click listeners, plus the row
        // layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
            this, playlist, R.layout.audio_list_row_audio39489));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the recyclerview position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by saveListPosition, 0 when none has been saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // play the song if requested
        if (playlist == null || audioService == null) {
            return;
        }

        // Example: index 3 with the service paused on this same playlist plays nothing, but the
        // index is still reset to -1 so it isn't retried.
        if (autoPlayTrackIndex >= 0) {
            boolean planMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays when the service is stopped, or when the service is paused on another playlist. A
            // pause on this same playlist is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !planMatch)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            // Same gate as above, starting from track 0.
            boolean planMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !planMatch)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two autoplay branches; the early returns above keep the
        // pending values for the service connection to use.
        autoPlayPending = false;
    }

    /**
     * Plays the tapped row and logs a play event.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio39489_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39489");
    }

    /**
     * Moves the local cursor first so the service receives the playlist with the right current
     * track, then sends a play intent with the index. If the adapter has no item or the service is
     * null, only the cursor moves.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, so the position is in adapter terms.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Plays a track using the selected playlist
        if (item != null && audioService != null) {

            // The service is handed the local playlist, and startPosition 0 relinks it.
            audioService.setPlaylist(playlist);

            // Force playlist to be relinked to the service
            audioService.startPosition = 0;

            // Auto-resume is turned off so the service plays the chosen track from the start.
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
            .getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);

            // Started as well as bound, so playback isn't tied to this activity's binding.
            startService(intent);

            // Switch to the new track
            trackTitleView = null;
            // Not bound means onStop ran; binding again lets onServiceConnected refresh the
            // controls, otherwise they are refreshed now. The null title view makes updateControls
            // load the new title.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Share is pinned to the action bar; refresh is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction is true here, so the share item is shown as an action with its icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before startRefreshProgress can expand it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Ticks the submenu items that match the persisted modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL ticks the "on" item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode leave the "off" item ticked.
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; each case sets handled, and false lets the base class handle the
     * item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll row is saved first so showPlaylist can restore it after the expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39489_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39489");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a local playlist; without one the item falls through to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Builds share text from the service when it has a track, otherwise from the local
            // current item, and falls back to a label when both are empty.
            case R.id.share: {
                String text = "";
                // The service's text is used whenever it has a track, even one from another
                // playlist; the no_track placeholder is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item's uri is appended after a space, as in getListeningText.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no track is selected, so no text is built.
                    text = getListeningText(playlist.getCurrentItem());
                }
                // Empty text falls back to the label for pendingTrackIndex.
                String listeningText = text.length() == 0
                        ? getString(R.string.listening_to, AudioLabels.getLabel(this, pendingTrackIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false after applying the mode, so the base class also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the service's stop action; consumed even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Short-circuit: the base class is asked only when this method didn't handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Encodes the action in the group id and the track position in the item id, so
     * onContextItemSelected can recover both: 6 is track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(@NonNull ContextMenu menu, int position) {

        // An invalid position yields an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position from the item id and dispatches on the group id; group 6 opens the
     * track-info dialog and the others act on the track at that position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // NO_POSITION ids go to the base class untouched.
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();

            // Group 6 shows the track info
            if (groupId != 6) {
                // Unknown groups fall through to the base class in the default case.
                switch (groupId) {
                    case 1:
                        // If system settings are already writable, only the storage permission is
                        // requested; otherwise the write-settings screen opens first and
                        // onActivityResult resumes with the storage request.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSION_STORAGE_RINGTONE, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_STORAGE_RINGTONE, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSION_STORAGE_NOTIFICATION, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_STORAGE_NOTIFICATION,
                                position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSION_STORAGE_ALARM, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_STORAGE_ALARM, position);
                            }
                        }
                        break;
                    // Shares one track's listening text; a missing item or playlist gets an error
                    // toast instead.
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String listeningText = getListeningText(audioItem);
                                    // Empty listening text falls back to the label for
                                    // pendingTrackIndex.
                                    if (listeningText.length() == 0) {
                                        listeningText = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this, pendingTrackIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Download and play: builds an AudioService PLAY intent for this position and
                    // playlist, wraps it in a PendingIntent, and hands it to the cache service to
                    // fire once the download is done.
                    case 11:
                        // Download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only downloadable, non-live items qualify.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type
                            .isLiveStream()) {

                                // PendingIntents with equal intents and the same request code are
                                // reused even when their extras differ, so fresh codes keep
                                // separate downloads from overwriting each other's extras.
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null,
                                this, AudioService.class);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);

                                // Add the playlist ID to facilitate playlist management
                                if (currentPlaylist != null) {
                                    // The playlist id and manager prefix let the service find this
                                    // playlist again when the PendingIntent fires.
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio39489_PlaylistManager.getPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                                }

                                // Build the intent to load the playlist in PlaylistManager
                                Intent loadIntent = Audio39489_PlaylistManager.createLoadIntent(this, "Audio39489_playlist.json");

                                // A second PendingIntent, on its own request code, lets the
                                // manager reload the playlist file.
                                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // Flag 0 creates the PendingIntent, or reuses a matching existing
                                // one.
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                                if (pendingIntent != null) {
                                    // Start the download
                                    if (audioCacheService != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with autoplay on does the same through
                                        // startService.
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        // The uri, autoplay flag and PendingIntent go as extras.
                                        Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio39489_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio39489");
                                } else {
                                    Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Queue for download without autoplay, through the bound service or a DOWNLOAD
                    // intent.
                    case 12:
                        // Queue for download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type
                            .isLiveStream()) {
                                // Same fallback to a startService intent as for download-and-play.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadUrl(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service.
                    case 13:
                        // Cancel the download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the track and log a play event.
                    case 14:
                        playTrack(position);

                        getEventName();
                        getString(R.string.Audio39489_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39489");
                        break;
                    case 15:
                        playTrack(position);

                        getEventName();
                        getString(R.string.Audio39489_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39489");
                        break;
                    // Pause acts only when the position is the current track of the playlist the
                    // service is playing.
                    case 16:
                        // Pause
                        if (audioService != null && playlist != null) {
                            // The same check guards stop and move-to-top below.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                                // Force playlist to be relinked to the service
                                audioService.startPosition = 0;

                                // Auto-resume is turned off before the pause is sent.
                                audioService.setAutoResume(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        // Stop
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                                // Force playlist to be relinked to the service
                                audioService.startPosition = 0;

                                audioService.setAutoResume(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // For the current track the service seeks to 0 and the cache item's progress
                    // is set to 0; for any other track only the cache progress is set.
                    case 18:
                        // Move to the top
                        if (audioService != null && playlist != null) {
                            boolean handled = false;
                            // handled records whether any change was made, so the list is rebound
                            // only then.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                                // Force playlist to be relinked to the service
                                audioService.startPosition = 0;

                                audioService.setAutoResume(false);

                                // Move the current position to the beginning
                                audioService.seekTo(0);

                                // Needs the bound cache service; the playlist supplies the uri for
                                // the position.
                                if (audioCacheService != null) {
                                    // Raise the priority to the top, which is 0
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                handled = true;
                            } else if (audioCacheService != null) {
                                // Raise the priority to the top, which is 0
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                handled = true;
                            }

                            // Without the cache service and off the current track, nothing changes
                            // and the list isn't rebound.
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy through the bound service, or sends a DELETE intent
                    // when unbound.
                    case 19:
                        // Delete the download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            // Every branch with a valid position reports the item as consumed.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the pending pair, then requests WRITE_EXTERNAL_STORAGE with the type as request
     * code, after a rationale dialog if the platform asks for one. When already granted, the
     * ringtone is set at once and the pair cleared.
     */
    private void requestStoragePermission(final int permissionType, final int position) {
        pendingPermissionA = permissionType;
        pendingPermissionB = position;

        // Granted already skips straight to the else branch below.
        if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The type is read back from pendingPermissionA, which still holds
                                // permissionType unless a cancel cleared it.
                                ActivityCompat.requestPermissions(Audio39489.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionA);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the request without asking the
                                // platform.
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                    }
                }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                // Each storage type maps to its RingtoneManager type.
                case PERMISSION_STORAGE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_STORAGE_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_STORAGE_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared because nothing else will consume the pair on this path.
            pendingPermissionA = -1;
            pendingPermissionB = -1;

        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and outside taps.
     */
    private void showPermissionDialog(@NonNull String message,
    @NonNull DialogInterface.OnClickListener listener,
    @NonNull DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Maps request codes 1 to 3 to ringtone types; the position comes from pendingPermissionB, set
     * before the request. An empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Applied only when the first result is a grant.
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear any pending values
        pendingPermissionA = -1;
        // The pair is cleared after any result, including codes passed to the base class.
        pendingPermissionB = -1;
    }

    /**
     * Stores the pending pair and asks the user to allow settings changes; OK opens the system
     * page, whose return arrives in onActivityResult with PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {
        pendingPermissionA = permissionType;
        pendingPermissionB = position;

        showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The pending pair is kept while the settings page is open so
                        // onActivityResult can continue.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app's package.
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel clears the pair, so onActivityResult has nothing to continue.
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        }
        );
    }

    /**
     * From API 23 the system decides; earlier versions have no runtime write-settings grant, so
     * true is returned.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called by the metadata callbacks; clears the task state at once, then on the UI handler
     * removes the progress dialog, fills the info fields, resets the scroll and shows the info
     * dialog. The analytics label depends on whether the uri differs from lastTrackInfoUrl.
     */
    void showTrackInfo(@NonNull final AudioItem item, final StreamMetadata loadResult) {
        // Clearing these first keeps a later cancel of the progress dialog from cancelling a
        // finished task.
        infoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            // Always switch to the UI on the UI thread
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog so onCreateDialog builds a new one
                    // next time.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    applyTrackInfo(item, loadResult);
                    // A new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last one; when lastTrackInfoUrl is null, any
     * non-null uri counts as new.
     */
    private boolean isNewTrackInfo(@Nullable String uri) {
        return uri != null && !uri.equals(lastTrackInfoUrl);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; the progress dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated once per dialog creation; onPrepareDialog refills the same view on each
                // show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both mark the dialog closed, so it is not restored after
                        // rotation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removing the dialog makes a later
                        // showDialog create it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    /**
     * Runs on every showDialog. For the info dialog it fills the fields from the trackInfo
     * strings; for the progress dialog it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View v = null;

                    // An empty title shows the track_has_no_title string instead.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show/hide the artist
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text; all three
                    // are shown only for non-empty text and are GONE otherwise. Album, year,
                    // shoutcast and description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the album
                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the year
                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the shoutcast info
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the description
                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset applies only when a description is shown.
                            final ScrollView scrollView1 = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                            if (scrollView1 != null) {
                                // Posted so the scroll runs after layout has measured the content;
                                // scrolling before layout would be clamped to 0.
                                scrollView1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView1.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks the fetch by item kind: live streams use MetadataFetchTask unless the uri
            // matches the last one, assets use AssetInfoTask on an opened file descriptor, and
            // other items use FileMetadataTask on the uri.
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata from the uri.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio39489$TrackLoadCallback(this, item));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // A repeated uri skips the network and shows the shared empty metadata
                            // at once.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Get the full track info
                        Audio39489$TrackMetadataCallback callback = new Audio39489$TrackMetadataCallback(this, item);
                        // Non-live items report through a metadata callback that carries this
                        // activity and the item.
                        if (item.isAsset()) {
                            final AssetInfoTask metadataTask = new AssetInfoTask(callback);

                            infoTask = metadataTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when one is
                                // set: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset can't be opened,
                                // leading to the catch below.
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The failed fetch is cleared so cancelling the dialog doesn't try
                                // to stop it, and the fallback posted on the UI handler shows the
                                // info dialog with an error.
                                infoTask = null;
                                trackInfoItem = null;

                                // Show the info dialog with the error message
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio39489$TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Other items are read from their uri by a FileMetadataTask.
                            FileMetadataTask metadataTask = new FileMetadataTask(callback);

                            infoTask = metadataTask;

                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, an error runnable is posted and the failure is
                    // logged.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio39489$TrackInfoErrorRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returning from the write-settings page: if settings are now writable and a request is
     * pending, it continues to the storage permission; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both halves must be set; a cancelled dialog left them at -1.
                    if (pendingPermissionA != -1 && pendingPermissionB != -1) {
                        requestStoragePermission(pendingPermissionA, pendingPermissionB);
                    }
                } else {
                    // Clear any pending values
                    pendingPermissionA = -1;
                    pendingPermissionB = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device without a TelephonyManager counts as capable; PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, does not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a null manager or a non-NONE phone type returns true.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage and an existing item at a valid index; live streams are
     * refused, and so is the ringtone type on a device without phone support. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back by
     * broadcast.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean isSdPresent = Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
        // Each failure path shows a specific toast, with the ringtone type label where the message
        // names it.
        if (isSdPresent) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no file to install, so any sound type is refused.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds still work on devices without a phone.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                        } else {
                            // The folder lets the service locate asset items the same way
                            // onPrepareDialog does.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
            // Callers pass only the three RingtoneManager types.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeLabel;
    }

    /**
     * Play hands the service the local playlist and plays its current index; pause and stop send
     * the matching actions; previous and next go through the service only when it plays this
     * playlist; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int i = v.getId();
        if (i == R.id.play) {
            if (audioService != null) {

                // The service gets this playlist even when it was playing another one.
                audioService.setPlaylist(playlist);

                // Force playlist to be relinked to the service
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                .getClass());
                // The track index is 0 when there is no local playlist.
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ? playlist
                .getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio39489_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39489");
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                .getClass());
                startService(intent);
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                .getClass());
                startService(intent);
            }
        } else if (i == R.id.prev) {

            // isCurrentPlaylist guarantees audioService is non-null here.
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
                .getClass());
                startService(intent);
            } else {
                // Update the playlist and ui
                if (playlist != null) {
                    // When the service plays something else, only the local cursor moves and the
                    // list is rebound to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {

            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
                .getClass());
                startService(intent);
            } else {
                // Update the playlist and ui
                if (playlist != null) {
                    // MANUAL marks the advance as user-driven.
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on and is switched off.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; with no menu item yet, it
     * records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        // Show that the playlist is reloading
        if (refreshMenuItem != null) {
            // Expanding clears the deferred flag, so the spinner isn't started twice.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred flag, so a later menu
     * creation doesn't restart it.
     */
    private void stopRefreshProgress() {
        // Cancel the progress animation
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar, then shows either the idle state or the service's track, position and
     * duration, and attaches the seek listener. It is the main entry for refreshing the controls
     * after binding, starting or a state change.
     */
    private void updateControls() {

        // Initialize the position and progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a seek bar there are no controls to update.
        if (seekBar == null) {
            return;
        }

        // With no service, or a service on another playlist, the controls show the idle no-track
        // state and stop blinking.
        if (audioService == null || !isCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));

            stopBlinking();

            // Force the list to update
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            int duration = -1;

            // The maximum comes from the duration, so seek positions share the service's units.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service text replaces the status only when the title view isn't cached or
                // the status shows the placeholder, so a text set earlier isn't overwritten.
                if (trackTitleView == null || statusText == null
                || statusText.equals(getString(R.string.no_track))) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // A position or duration of -1 is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Start the progress updater but only if the track is playing
                if (audioService.isPlaying()) {
                    // The first update is posted 1000 ms out; progressUpdater then reschedules
                    // itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is attached in the active branch only, so drags on the disabled bar
            // never seek.
            seekBar.setOnSeekBarChangeListener(changeListener);

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age in milliseconds;
     * the result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.action.LOAD",
                null, this, Audio39489_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39489_playlist.json");
        // Passed through unchanged; onCreate and onRestart use 0 or 86400000 (24 hours).
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Registers the local playlist with the manager and asks it to write the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39489.PlaylistManager.action.SAVE",
                null, this, Audio39489_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
                "Audio39489_playlist.json");
        // Set before the intent is sent.
        Audio39489_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service is on this
     * playlist. The buttons are looked up lazily if onCreate didn't find them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Show only the pause or play button, not both.
        // Only show the pause button if isPlaying == true AND
        // this audio is for the current track.
        boolean isPlaylistPlaying = isPlaying && isCurrentPlaylist();

        // Lazy lookup; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
     * the drawable and tint it inactive.
     */
    private void updateShuffleIndicator(@NonNull ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is left as set when the mode was last off.
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain icon in the inactive colour, ONE_TRACK the repeat-one
     * icon, and ALL_TRACKS the plain icon in the active colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The single-track icon tells ONE_TRACK apart from ALL_TRACKS, which share the
                // active colour.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The later SRC_IN filter replaces the primary-colour filter, so the icon ends in
                // iconColor.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
                    R.attr.colorPrimary));
                    repeatButton.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow the persisted modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts; null
     * or empty messages show nothing.
     */
    private void showToast(@Nullable String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text on first use; setText fills it each time.
            if (toast == null) {
                final int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view is skipped.
     */
    private void setTotalTime(@NonNull String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Cached after the first lookup; currentTimeView is also what the blink timer toggles.
     */
    private void setCurrentTime(@NonNull String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState and the placeholder
     * checks still see it.
     */
    private void setStatusText(String text) {
        // statusText is updated before the view so the two stay in step.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates the seek bar and time label from the service position and posts itself again every
     * 1000 ms while the service reports playing; it stops once playback stops or after onStop
     * clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service the chain stops.
            if (audioService == null) {
                return;
            }

            // Update the audio times while a track is loaded
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    String s = TimeFormatter.format(pos);
                    setCurrentTime(s);

                } else {
                    seekBar.setProgress(pos);
                    String s = "0:00";
                    setCurrentTime(s);
                }

                // Only continues while playing; updateControls starts a new chain when playback
                // resumes.
                if (audioService.isPlaying()) {
                    // Set the time next update
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Starts the timer that flashes the current time.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stops only when the time view is known, and then forces it visible so it isn't left hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                // The timer may have left the label invisible on its last tick.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created when the activity is constructed, so it posts to the thread that builds the
     * activity.
     */
    private final Handler uiHandler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Needs the bound cache service and a non-empty string; the cache service maps it to a path,
     * and the file's existence is checked on disk.
     */
    private boolean isCachedFile(@Nullable String uri) {
        return audioCacheService != null
        && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * StreamMetadata.empty() is compared by reference. With data, the summary follows the title after
     * two line separators, such as "Title\n\nSummary" where the separator is \n. The shoutcast
     * text lists online state, listeners, peak, maximum and bitrate on separate lines.
     */
    private void applyTrackInfo(@NonNull AudioItem item, @Nullable StreamMetadata info) {

        // With no real metadata only the item title is used and the shoutcast section is left
        // empty, which hides it in the dialog.
        if (info == null || info == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // The platform line separator joins the title, song and statistics.
            String separator = System.getProperty("line.separator");

            // An empty song title leaves just the item title.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator
                + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            int onlineResId = info.status != 0 ? R.string.metadata_status_online
            : R.string.metadata_status_offline;
            // Each statistic comes from its format string; the current line shows both current and
            // unique listeners.
            trackInfoShoutcast = getString(onlineResId) + separator
            + getString(R.string.metadata_current_listeners,
            info.currentListeners, info.uniqueListeners) + separator
            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
            + getString(R.string.metadata_bitrate, info.bitrate);

        }

        // Artist, album and year are cleared, so those sections are hidden; the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Zeroes the seek bar and time label, looking the seek bar up if onStop cleared it.
     */
    private void resetProgressView() {
        // Initialize the position and progress bar
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands the new playlist to the service, first carrying over its current track and player
     * state. If the service plays a different playlist, it returns without relinking.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Merge the current service playlist, if any, into the new playlist
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist just receives the new one.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both are the same here because callers assign playlist before calling, so index
                // syncing runs only when the service's list isn't equal to it.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A different playlist leaves the service and the new list untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the current track if it still matches the service
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the item is searched in the new list. Example:
                    // service index 4 holds X, current X, so index 4; if X moved to 7, indexOf
                    // returns 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Look the track up in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Item identity first; the uri lookup is the fallback.
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1) {
                                // The uri match finds the track even when item metadata changed.
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Indexes of -1 or beyond the new list leave its current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Always copy the current status
                newPlaylist.playerState = audioService.getState();
            }
            // Relinked with startPosition 0, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);

            // Force playlist to be relinked to the service
            audioService.startPosition = 0;
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls, links the local and service
     * playlists, and handles a pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service handle which can be used to send commands to the service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; get() returns the instance behind it.
            audioService = (AudioService) binder.serviceRef.get();
            // Set before updateControls, which relies on audioService.
            serviceBound = true;

            // With the service known, the controls can show its track and position.
            updateControls();

            // Blinking starts when the service is paused on this playlist.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Relink the playlist to the service
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist replaces the local one,
                // so both sides share one object; a different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The adapter is switched to the shared instance too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Replace the old playlist with the service's copy
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // The service has no playlist so link it to the current playlist
                    audioService.setPlaylist(playlist);
                    // A service with no playlist, or an empty one, takes the local playlist with
                    // auto-resume off.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Same gate as in showPlaylist: plays only when the service is stopped or paused
                // on another playlist, and the request is consumed either way.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 plays without the stopped or paused check.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service from the binder and sets its data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service handle which can be used to send commands to the service
            ServiceBinder binder = (ServiceBinder) service;
            // Dereferenced at once below, so the binder must still hold the service.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Folds in entries from audio_cache.dat, then switches to the file named for this
            // activity; the merge runs first.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39489_cache.dat");
        }

        // Only the flag and trackInfoDialogItem are cleared; the service reference remains.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoDialogItem = null;
        }
    };

    /**
     * Runs off the main thread and reconciles cache records with the playlist: it checks cached
     * files still exist, promotes finished downloads, starts queued downloads, stops stale playing
     * records, and sets the current track's state from the service. It returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be set before execute; the task dereferences it without a check.
         */
        Audio39489 activity;

        /**
         * Needs both the playlist and the bound cache service; with the audio service present,
         * playback states are reconciled as well.
         */
        @Override
        protected Boolean doInBackground(Object... args) {
            boolean isChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, every cached record counts as invalid and is unmarked
                // below.
                boolean allowDownloads = CacheSettings.isCacheEnabled();
                // When true, QUEUED records start downloading.
                boolean allowCacheRemoval = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item matters only when it is playing this playlist.
                    boolean useFinalItem = activity.playlist.isSamePlaylist(activity
                    .audioService.getPlaylist());
                    // Otherwise an empty item stands in, and useFinalItem keeps it from being
                    // used.
                    AudioItem finalItem = useFinalItem ? activity.audioService
                    .getCurrentItem() : AudioItem.empty();
                    // The size is read once; the loop also stops early when the task is cancelled.
                    int last = activity.playlist.size();
                    AudioItem curItem;
                    // Synchronize the cache state of the items with the current playlist
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        curItem = activity.playlist.getItem(i);
                        if (curItem == null) {
                            continue;
                        }

                        String uri = curItem.uri;
                        // True for the track the service is currently on.
                        boolean isFinalTrack = curItem.isSameAs(finalItem);

                        // Tracks without a cache record are only checked as the current track
                        // below.
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                            .getCacheItem(uri);

                            // A cached record whose file is gone is unmarked.
                            if (cacheItem.cached) {
                                boolean isValid = allowDownloads
                                && activity.isCachedFile(cacheItem.fileName);
                                if (!isValid) {
                                    // The file has been deleted so mark it in the cache
                                    activity.audioCacheService.setSaved(uri, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A finished download is marked saved when its file exists and
                                // reset to NONE otherwise; both count as a change.
                                boolean isValid = allowDownloads
                                && activity.isCachedFile(cacheItem.fileName);
                                if (isValid) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    // The file has been deleted so mark it in the cache
                                    activity.audioCacheService.setState(uri, CacheState.NONE);
                                }
                                // Counts as changed whichever branch ran.
                                isChanged = true;
                            }
                            CacheState state = cacheItem.state;
                            // Queued items start downloading only if downloadable and not live.
                            if (allowCacheRemoval && state == CacheState.QUEUED) {
                                if (curItem.isDownloadable() && !curItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadUrl(curItem.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                            && (!useFinalItem || !isFinalTrack)) {
                                // A PLAYING or STREAMING record on any track other than the
                                // service's current one is set STOPPED. Example: the service moved
                                // from track 2 to 3, so the record for 2 becomes STOPPED.
                                activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                isChanged = true;
                            }
                        }

                        if (useFinalItem && isFinalTrack) {
                            // Update the final item based on the service state
                            if (activity.audioService.isPlaying()) {
                                // Playing sets STREAMING or PLAYING depending on how the service
                                // plays; paused sets PAUSED; a stopped service changes nothing.
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                }
                                isChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file validity is reconciled; playback states
                    // are left unchanged.
                    int last = activity.playlist.size();
                    AudioItem curItem;
                    // Synchronize the cache state of the items with the current playlist
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        curItem = activity.playlist.getItem(i);
                        if (curItem == null) {
                            continue;
                        }

                        String uri = curItem.uri;

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                            .getCacheItem(uri);

                            if (cacheItem.cached) {
                                boolean isValid = allowDownloads
                                && activity.isCachedFile(cacheItem.fileName);
                                if (!isValid) {
                                    // The file has been deleted so mark it in the cache
                                    activity.audioCacheService.setSaved(uri, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean isValid = allowDownloads
                                && activity.isCachedFile(cacheItem.fileName);
                                if (isValid) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    // The file has been deleted so mark it in the cache
                                    activity.audioCacheService.setState(uri, CacheState.NONE);
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag is boxed to match the AsyncTask result type.
            return new Boolean(isChanged);
        }

        /**
         * Runs on the main thread; rebinds the list only when the task wasn't cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Boolean isChanged) {
            // onStop cancels the task, so a late result after stopping is dropped.
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                // Force the list to update
                RecyclerView.Adapter adapter = activity.recyclerView
                .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * No extra work on cancellation.
         */
        @Override
        protected void onCancelled() {
        }
    }

}
