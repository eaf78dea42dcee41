/*
 * Runs one audio playlist screen: a RecyclerView of tracks, an on-screen player bar, an options
 * menu, per-track context menus and a track information dialog. Playback, downloading and playlist
 * loading happen in separate services, reached by binding, by startService intents and by
 * in-process local broadcasts. The playlist is either built at once from resource arrays or
 * requested from Audio39504_PlaylistManager, whose LOADED or EXPANDED broadcast hands back a
 * Playlist that is then shared with the bound AudioService. The playlist, the audioService
 * reference and the auto-play fields are shared by the service connection, refreshPlaylistView and
 * the receivers, because the playlist and the service can become ready in either order. onStart
 * binds and registers receivers, and onStop saves state, then unbinds and unregisters each of
 * them.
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
 * The activity is its own click listener for the player buttons and the listener that
 * PlaylistAdapter calls for track taps and track context menus, so onTrackClick and
 * onCreateTrackContextMenu receive adapter positions that index straight into the playlist field.
 */
public class Audio39504 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackClickListener {

    private static boolean autoPlayEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity in the process;
     * isAdEnabled asks it whether ads are on for this screen.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. Each write and
     * read must use the same constant; the refresh-pending key's text differs from its constant
     * name, so change the constant, never the literal on one side only.
     */
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult and startStorageAction; each picks the RingtoneManager type that
     * setAsSound receives. permissionRequestCode holds one of them while a request is in progress
     * and -1 otherwise.
     */
    private static final int PERMISSIONS_RINGTONE = 1;
    private static final int PERMISSIONS_SOUND = 2;
    private static final int PERMISSIONS_ALARM = 3;

    /**
     * Background color taken from the theme in applyThemeColors and painted on the music controls
     * bar; it is only set when the theme passes a value other than -1.
     */
    private int listBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new now-playing
     * text may overwrite the title.
     */
    private String statusText;

    // -----------------------------------------------------------------------------------------
    // AudioService and AudioCacheService
    // -----------------------------------------------------------------------------------------
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null, so a repeated onStart does not register a second copy,
     * and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects. Download, delete and progress actions call it
     * directly when it is set and otherwise send an intent to AudioCacheService instead, so the
     * action still happens while unbound.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // -----------------------------------------------------------------------------------------
    // Cache sync
    // -----------------------------------------------------------------------------------------
    private Audio39504.SyncCacheTask syncCacheTask;

    // -----------------------------------------------------------------------------------------
    // Track info dialog
    // -----------------------------------------------------------------------------------------
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. fillTrackInfo sets these fields, onPrepareDialog copies
     * them into the views, and they are saved in the Bundle so a recreated activity can redraw the
     * same dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before showDialog(3), and onPrepareDialog
     * for the progress dialog starts the fetch from it. It is saved as a Parcelable, so after
     * recreation the fetch is started again, and it is cleared when the result is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null. isNewHtml returns false for
     * it, so a second info request for that stream skips the fetch and shows what is known. It is
     * written in the fetch callback and read on the main thread; volatile makes a write from
     * another thread visible to the reader.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track types need the playlist manager to expand them. It decides
     * whether onCreate loads through the manager, whether onRestart reloads or re-expands, and
     * whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    // Set when the first track should be played once the playlist and service are ready
    private boolean autoPlayPending;
    /**
     * Set when the platform asks for a retained non-configuration instance during a configuration
     * change and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list must exist in the layout: onCreate and several handlers call methods on it without
     * a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // -----------------------------------------------------------------------------------------
    // Menu and actions
    // -----------------------------------------------------------------------------------------
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu checks it and shows the spinner once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; restored from the Bundle, or set in
     * onCreate from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by the dialog's OK button or cancel, and
     * saved so a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance of the same playlist, and the manager receiver replaces it with each loaded or
     * expanded playlist, so code should not keep an older reference to it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader trackInfoAdapter;

    //	Player controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AudioLabels.getLabel to build fallback share text when no track can be described;
     * it starts at -1.
     */
    int savedScrollIndex = -1;
    /**
     * The pending ringtone, notification or alarm request and the track position it applies to.
     * They survive the rationale dialog, the system permission prompt and the write-settings
     * screen, so the action can be completed when the result comes back. Both return to -1 once
     * the request finishes or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType repeatMode = PlayerType.STREAM;
    // Reused so that a new message replaces the one already shown
    private Toast toast = null;
    /**
     * Tint colors for the player bar. Both start at the same fixed value and keep it when the
     * toolbar theme attribute resolves to 0; otherwise applyToolbarColors replaces them. dimColor
     * tints the shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound is true while the audio service connection is live. bindRequested stops onStart
     * from binding again while an earlier bind has not yet connected; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags that decide which context menu entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Blink phase for the current time text: the next tick shows the text when true and hides it
     * when false, then flips the flag.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, and used to post dialog
     * work coming from metadata task callbacks back onto that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. The playlist
     * and the service can become ready in either order, so refreshPlaylistView and
     * onServiceConnected both check it, and whichever runs with both present consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService. On connect it syncs the playlist between the activity and the
     * service, then runs any pending auto-play, so the service sees the activity's list before a
     * play intent refers to a track index in it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and get() may return null; later code
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draw the controls from the service's state first; for a stopped service or another
            // playlist this shows the no-track state.
            updatePlayerControls();

            // A service that is paused on this playlist restarts the blinking time, the same as
            // the receiver does when a Paused state arrives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Share the playlist with the service, or adopt the service's copy if it is the same one
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty list of the same playlist, the
                // activity and adapter switch to the service's instance, so the current index and
                // player state stay shared. A different playlist is left in the service untouched,
                // so playback of another screen's list is not replaced. An empty or missing
                // service list gets the activity's list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time a playlist is handed to the service, the start position is
                        // reset to 0 and auto-resume is turned off, so a later play starts its
                        // track from the beginning.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track starts only when the service is stopped, or paused on a
                // different playlist; a service that is playing, or paused on this same list, is
                // left alone. Example: AutoPlayTrack is 3 and the service is paused on this list,
                // so nothing plays, but the index is still reset to -1, so the request is never
                // retried.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode indicators read the saved preferences; when none exist they fall back to the
            // playlist or the now-bound service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that checks audioService alone may still call the old service.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, used for cache file paths, download state and playback
     * progress per track URI.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache data file name is given to mergeAndDelete before this activity's
            // own file is made current; keep that order when changing either call.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39504_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The metadata loader is dropped together with the cache connection.
            trackInfoAdapter = null;
        }
    };

    //  Blinks the current time while playback is paused
    private BlinkTimer titleBlinkHandler = new BlinkTimer(new Runnable() {

        // Runs on each BlinkTimer tick while playback is paused: the current time view alternates
        // between visible and invisible. If the view has not been found yet, the tick does nothing
        // and the phase does not change.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reads the service position once per second and mirrors it on the seek bar and the current
     * time text. It reposts itself only while the service is playing, so pausing or stopping ends
     * the loop; updatePlayerControls posts it again. onStop sets seekBar to null, so the next tick
     * after stopping returns without rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet; the text then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        //  Reschedule the progress updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True when the device has a phone radio, and also when no TelephonyManager is returned. It
     * decides whether the ringtone context entry is offered and lets setAsSound refuse a ringtone
     * on a device without phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * onStop clears seekBar, so it is looked up again here before being reset to 0.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file path the
     * service maps it to exists on disk. SyncCacheTask calls this from its background thread.
     */
    private boolean isCachedFile(String uriString) {
        return audioCacheService != null &&
               uriString != null &&
               uriString.length() > 0 &&
               new File(audioCacheService.getFilePath(uriString)).exists();
    }

    // -----------------------------------------------------------------------------------------
    // Track info
    // -----------------------------------------------------------------------------------------
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Only the shared StreamMetadata.empty() instance counts as empty, since the comparison is
        // by reference; a separate empty metadata object goes down the station branch. Example:
        // item title "Track 1" and song title "Intro" give "Track 1", two line separators, then
        // "Intro".
        if (metadata == null || metadata == StreamMetadata.empty()) {
            // No shoutcast/icecast metadata
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            // Station ICY/SHOUTcast metadata
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Station block of five lines: online or offline from a non-zero status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate, joined with the
            // platform line separator.
            trackInfoShoutcast =
                    getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // Artist, album and year are always empty here, so onPrepareDialog hides those three
        // sections; only the title, the station block and the description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Gives a newly loaded or expanded playlist to the service while keeping the service's place
     * in it. Callers assign the playlist field before calling, so the isEqualTo check compares the
     * service's list with the new one. When the service holds a different playlist the method
     * returns early and the service keeps its list. When there is no service or the new list is
     * null nothing is done.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if the item there is still the one it
                    // is playing. Otherwise the current item is searched in the new list, first as
                    // an item and then by URI. Example: the service sits at index 4 but the list
                    // was reordered, the item is found at 6, and the new list's current index
                    // becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) or lies out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, whether or not an index was
                // carried over, so the adapter draws the same playing or paused state as before.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also reaches this point and simply receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startTitleBlink() {
        if (titleBlinkHandler != null) {
            titleBlinkHandler.start();
        }
    }

    /**
     * Both indicators are drawn from the saved preferences, not from the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39504_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, reads any auto-play
     * request, then either builds the playlist at once from resources or asks the playlist manager
     * for it. The playlist may therefore still be null when onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39504_activity_title);

        //  Inflate the player controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The player buttons are cached in fields for later visibility changes; onClick tells them
        // apart by view id.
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
        // Row size does not depend on the adapter contents, so the list can skip relayout when
        // rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // True when the track info dialog was showing or a fetch was pending before recreation; it
        // changes the age limit passed to loadPlaylist below.
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_7HTML);
            // A non-null restored item means a fetch was still running; onPrepareDialog starts it
            // again when the managed progress dialog is restored.
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when onSaveInstanceState did not write the key, which happens when the
            // dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            // The restored title is shown at once, before the service connects and possibly
            // replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_REFRESH_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoRequested = false;
        }

        //  Check whether an initial track has been requested.
        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation the index stays -1, so a
        // restored screen does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, the playlist type decides the
        // path. When it is busy, the manager's broadcast will deliver the playlist, so only the
        // flags are set and the spinner is shown if an expansion is running.
        if (!Audio39504_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39504_track_types, R.array.Audio39504_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old (86,400,000 ms = 24 × 60 × 60 × 1000) is
                // accepted on a normal start; 0 is passed when a track info dialog or fetch is
                // being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }
            else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio39504/playlist_342287_214224_39504";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Audio39504_track_files,
                        R.array.Audio39504_track_titles,
                        R.array.Audio39504_track_descriptions,
                        R.array.Audio39504_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On recreation the flags were restored from the Bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39504_track_types, R.array.Audio39504_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39504_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent color from the toolbar theme.
        applyToolbarColors(-1);
    }

    // -1 means: take the accent color from the toolbar theme
    private void applyToolbarColors(int accentColorFromTheme) {
        // The accent comes from the argument, or, for -1, from the text color of the toolbar
        // theme. The dim color is the theme's secondary text color derived from that accent, or
        // the accent itself when no theme is found. Play, pause, previous, next, title and times
        // use the accent; the shuffle and repeat indicators start dimmed until their update
        // methods tint them again.
        if (accentColorFromTheme == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }
        else {
            accentColor = accentColorFromTheme;
        }

        dimColor = accentColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId), accentColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyThemeColors(int listBackgroundColorFromTheme, int accentColorFromTheme) {
        // -1 means the theme gave no list background, so the previous color stays; the accent is
        // passed on with the same -1 rule.
        if (listBackgroundColorFromTheme != -1) {
            listBackgroundColor = listBackgroundColorFromTheme;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(listBackgroundColor);
            }
        }
        applyToolbarColors(accentColorFromTheme);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services, registers the three local receivers and redraws the controls. Binding
     * is asynchronous, so updatePlayerControls here usually shows the no-track state until
     * onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        repeatMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates AudioService if it is not running; the START action and
            // player type 0 are sent along in the bind intent.
            Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start where it is not already bound, and onStop
        // unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process; these five
            // service actions are handled by AudioServiceReceiver.
            IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These five manager actions carry playlist load, save and expand results back to
            // PlaylistManagerReceiver.
            IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Only expandable playlists need work on restart: an EXPANDED status starts a fresh expansion,
     * and a SAVED status reloads the file if it is no older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expansionStatus = Audio39504_PlaylistManager.getStatus(this);
            if (expansionStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (expansionStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist, refreshing it if it is older than a day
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

    @Override
    protected void onPause() {
        // List position and playback state are written every time the screen is paused, so a
        // restart scrolls back to the same row.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is written unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio39504_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // A running sync task is cancelled; its loop checks isCancelled before each item, and
        // onPostExecute skips the redraw once cancelled.
        if (syncCacheTask != null) {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }

        // bindRequested is cleared together with serviceBound so the next onStart binds again.
        // When the connection was never established, neither flag is changed here.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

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

        // Cached views are dropped so the next start finds them again; clearing seekBar also stops
        // progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears progressWhenReady.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not post dialog work after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        // Stops the pause blinking loop.
        if (titleBlinkHandler != null) {
            titleBlinkHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the dialog, menu and title state that onCreate reads back. pendingAudioItem is
        // written only when set, so an absent key later reads as null.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(SAVED_INSTANCE_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the dialog is open and its view exists; otherwise
        // the key is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_INSTANCE_REFRESH_PENDING, progressWhenReady);
        outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the first fully visible row (-1 when no row is fully visible becomes 0), and with a
     * playlist its player state name and current index. It uses this activity's own preferences
     * file, not the shared file behind getPreferencesForActivity, and commit writes it
     * synchronously.
     */
    private void savePlaybackState() {
        // Save the list position and the current playlist state
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Menu
    // -----------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from the options layout. The share item is forced into the action bar or
        // removed. The refresh item is kept only when needRefreshAction is set, and is remembered
        // so showRefreshProgress can show its spinner; a spinner requested before the menu existed
        // is shown now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the saved modes. Example: a saved REPEAT_MODE of
     * ALL_TRACKS checks repeat_mode_all, while OFF or any other value leaves repeat_mode_off
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeChoice = shuffleModeSubMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (shuffleModeChoice != null) {
                    shuffleModeChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int selectedRepeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeChoice = repeatModeSubMenu.findItem(selectedRepeatModeId);
                if (repeatModeChoice != null) {
                    repeatModeChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Other items, and the shuffle entries which leave the flag
        // false, also go to the superclass.
        boolean menuSelected = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuSelected = true;
                break;
            case R.id.refresh:
                // Save the current position before re-expanding the list
                savePlaybackState();
                // The playback state was saved first so the list position survives the reload.
                // Expansion results arrive through PlaylistManagerReceiver.
                startPlaylistExpand();

                getEventName();
                getString(R.string.Audio39504_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39504");
                Analytics.trackEvent("Audio", "Refresh", null);

                menuSelected = true;
                break;
            // Repeat modes change only when a playlist exists; without one the item falls through
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuSelected = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuSelected = true;
                }
                break;
            case R.id.share:
                // Share text: with a track loaded in the service, "listening to" the now-playing
                // text, followed by the URI for a remote item. With nothing in the service, the
                // playlist's current item is described. If the text is still empty, the label for
                // savedScrollIndex is used.
                String contentDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        contentDescription = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (contentDescription.length() > 0) {
                            contentDescription += " ";
                        }
                        contentDescription += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the playlist's current track when nothing is playing
                    contentDescription = describeItem(playlist.getCurrentItem());
                }

                String shareText = contentDescription.length() == 0
                        ? getString(R.string.listening_to, AudioLabels.getLabel(this, savedScrollIndex))
                        : contentDescription;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                menuSelected = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                menuSelected = true;
                break;
            default:
                break;
        }
        return menuSelected || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the bound service's playlist is this playlist. Most service actions and every
     * service broadcast are limited by it, so controls here do not act on another screen's
     * playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // ----------------------------------------------------------------------------------------
    // Context menu
    // ----------------------------------------------------------------------------------------
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the track position;
        // onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone, 2 notification
        // sound, 3 alarm, 4 share. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs both the flag and a phone radio.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, and -1 goes straight to the superclass. Group 6 opens
        // track info, and every other group is dispatched in the switch below.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean updateList = false;
                switch (groupId) {
                    // Groups 1 to 3 need permission to write system settings first. When it is
                    // granted, the storage permission is checked next; otherwise the rationale
                    // dialog leads to the system settings screen, and onActivityResult resumes
                    // with the stored code and position.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                startStorageAction(PERMISSIONS_RINGTONE, position);
                                break;
                            }
                            startWriteSettingsAction(PERMISSIONS_RINGTONE, position);
                        }
                        break;
                    case 2:
                        if (notificationSoundAllowed) {
                            if (canWriteSettings()) {
                                startStorageAction(PERMISSIONS_SOUND, position);
                                break;
                            }
                            startWriteSettingsAction(PERMISSIONS_SOUND, position);
                        }
                        break;
                    case 3:
                        if (alarmSoundAllowed) {
                            if (canWriteSettings()) {
                                startStorageAction(PERMISSIONS_ALARM, position);
                                break;
                            }
                            startWriteSettingsAction(PERMISSIONS_ALARM, position);
                        }
                        break;
                    // Sharing a track builds its text with describeItem and falls back to the
                    // savedScrollIndex label when that text is empty.
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String label = describeItem(audioItem);
                                    String text = label.length() == 0
                                            ? getString(R.string.listening_to, AudioLabels.getLabel(this, savedScrollIndex))
                                            : label;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download and then play: a PLAY intent for the service is wrapped in a
                    // PendingIntent that the cache service fires when the download finishes. It
                    // carries the track index, playlist id, manager preference name, title and a
                    // second PendingIntent that reloads the saved playlist file.
                    case 11:
                        // Download the item and play it when the download is done
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // IdGenerator supplies a separate request code for each
                                // PendingIntent; PendingIntents with equal intents and the same
                                // request code would otherwise be reused instead of created.
                                int playRequestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio39504_PlaylistManager.getPrefsName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", title);
                                }
                                Intent loadPlaylistIntent = Audio39504_PlaylistManager.createLoadIntent(this, "Audio39504_playlist.json");
                                playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with autoplay set and the play PendingIntent
                                    // makes the cache service start the same job.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio39504_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio39504");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download the item without playing it
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Download only, with no autoplay intent; live streams and items that
                            // cannot be downloaded are skipped.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadUrl(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling a download needs the bound cache service; no intent is sent
                        // when it is unbound.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                        playTrack(position);
                        getEventName();
                        getString(R.string.Audio39504_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39504");
                        break;
                    case 15:
                        playTrack(position);
                        getEventName();
                        getString(R.string.Audio39504_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39504");
                        break;
                    // Pause and stop apply only when the service is on this playlist and the
                    // chosen row is its current track.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Restart from the beginning. For the current track the service seeks to 0 and
                    // the stored progress is zeroed. For any other track only the stored progress
                    // is zeroed, which needs the cache service. The list is redrawn only when
                    // something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                updateList = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                updateList = true;
                            }
                            if (updateList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Removes the cached copy, directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        // Delete the item from the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) {
                // Track info
                AudioItem audioItem = playlist.getItem(position);
                // The item is stored first, then dialog 3 is shown; its onPrepareDialog starts the
                // fetch that fills the info dialog.
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            // Any item with a position returns true as handled, even when a check above skipped
            // the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio39504_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39504");
    }

    // ----------------------------------------------------------------------------------------
    // Repeat and shuffle management
    // ----------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The new repeat mode goes to the service, the playlist and the indicator, and is stored
        // by enum name under REPEAT_MODE so getSavedRepeatMode can read it back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPreferencesForActivity();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffling reorders the activity's list. The service's list is shuffled only when it does not
     * already have the same order as the activity's, and it is otherwise left as it is. The mode
     * is stored by enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null &&
                        servicePlaylist.hasSameOrder(playlist))) {
                    // Shuffle the service's playlist unless it is equivalent to the current activity's
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPreferencesForActivity();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Enum.valueOf is applied to the stored name, with OFF as the default, and throws
     * IllegalArgumentException for an unknown name. When a preferences object exists the result is
     * never null, so the fallbacks to the playlist, then the service, then OFF run only without
     * preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPreferencesForActivity();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as the repeat mode, with SEQUENTIAL as the default and as the last fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPreferencesForActivity();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. If the service is already bound it also runs the pending
     * auto-play, the half of the ready-in-either-order handling that mirrors onServiceConnected.
     * Example: AutoPlayTrack 2 while the service is paused on another screen's list plays track 2
     * here.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio39504));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the saved index, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play if requested and the service is already bound
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no request pending, the method ends without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds share text for one item. Example: title "Track", artist "A", no album, year "1999"
     * gives "Track (A, 1999)". A remote item adds a space and its URI. A missing title falls back
     * to the URI alone. The result is always wrapped in the listening_to string, so it is never
     * empty when that string has text.
     */
    private String describeItem(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    label = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    label = title;
                }
            }
            else {
                // Without a title, describe the item by its location
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * A fixed preferences file for the shuffle and repeat modes, separate from the per-activity
     * file used for the list position.
     */
    private SharedPreferences getPreferencesForActivity() {
        return getSharedPreferences("com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the playlist index first so the service receives a list already pointing at the track,
     * then sends a PLAY intent with the index. The item comes from the adapter, so nothing plays
     * before refreshPlaylistView has created it. When the service is not bound, the same intent is
     * used to bind so the controls update on connect.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title to be updated
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Common handling for the UI action controls.
     */
    @Override
    public void onClick(View view) {
        // Dispatches the player bar buttons by view id; play, pause and stop need the bound
        // service.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's list to the service and starts its current index, or index 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", playlist != null ?
                                                                playlist.getCurrentIndex() :
                                                                0);
                intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio39504_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39504");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // With the service playing this list, previous goes to the service. Otherwise only the
            // playlist's current index moves and the rows are redrawn, so nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: next goes to the service only for this list, otherwise it
            // moves the index with the MANUAL reason.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle from the saved mode and shows a toast with
            // the new state.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
                default:
                    break;
            }
        }
    }

    private void showRefreshProgress() {
        // The refresh item does not exist until the options menu is
        // created. Just mark it pending until then.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh spinner if the item exists and always clears the pending flag, so a
     * later menu creation does not show it again.
     */
    private void hideRefreshProgress() {
        // Safe to call before the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // ----------------------------------------------------------------------------------------
    // Playlist manager requests
    // ----------------------------------------------------------------------------------------
    private void startPlaylistExpand() {
        // Gives the manager a freshly built playlist with the same path and saved modes, then
        // starts EXPAND with the resource array ids and the JSON file name, asking it to save
        // afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the
        // spinner stays until one of them arrives.
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39504_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio39504/playlist_342287_214224_39504";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio39504_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39504_track_files);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39504_track_titles);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39504_track_descriptions);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39504_track_types);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39504_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON file, sending maxAge in milliseconds. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.action.LOAD",
                null, this, Audio39504_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39504_playlist.json");
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is passed to the manager through its setCurrentPlaylist slot before SAVE is
     * sent, so the service writes the list that is current at this moment.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.action.SAVE",
                null, this, Audio39504_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME", "Audio39504_playlist.json");
        Audio39504_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ----------------------------------------------------------------------------------------
    // Permissions
    // ----------------------------------------------------------------------------------------
    private void startStorageAction(int requestCode, int position) {
        // The code and position are stored first because the permission prompt and the rationale
        // dialog return without them. Without the storage permission the method either shows the
        // rationale, whose OK asks for it, or asks at once; onRequestPermissionsResult finishes
        // the job. With the permission the sound is set now and both fields are cleared.
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39504.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                return;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
            return;
        }
        switch (requestCode) {
            case PERMISSIONS_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * One listener serves both buttons; its which argument tells OK from cancel, and backing out
     * of the dialog goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The result carries only the request code, so the stored track position tells which item to
     * use. Empty results from a cancelled prompt do nothing, and both stored fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case PERMISSIONS_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    private void startWriteSettingsAction(int requestCode, int position) {
        // Opens the system write-settings screen for this package with request code 50;
        // onActivityResult checks the permission again when it returns.
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        //  Open the system screen for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API level 23 the write-settings permission is granted at install time, so this
        // check reports true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // ----------------------------------------------------------------------------------------
    // Track info dialog and task
    // ----------------------------------------------------------------------------------------
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // May be called from a task callback, so the dialog work is posted to the main thread. The
        // progress dialog is removed, the fields are filled, the scroll is reset and dialog 2 is
        // shown. The analytics label depends on whether the URI is the last one that failed.
        infoTask = null;
        pendingAudioItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    //  First dismiss the progress dialog
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewHtml(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URI and for the URI whose last metadata fetch failed.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog. A
     * managed dialog is created once and prepared on each showDialog, and removeDialog(3) discards
     * the progress dialog so the next showDialog(3) creates it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int button) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears the pending
                        // item, so no info dialog opens later.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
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
     * onPrepareDialog runs on every showDialog and when managed dialogs are restored after
     * recreation, so each field is applied here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is drawn when the flag is off or the view has not been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        tv.setText(trackInfoTitle);
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view, hidden
                // together when its field is null or empty and shown with the text otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            // Starts the fetch for pendingAudioItem. Live streams fetch station metadata unless
            // their URI failed last time; assets read their metadata from an asset file
            // descriptor; other items read file metadata from the URI. With no pending item, the
            // progress dialog is removed.
            case 3:
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A null result marks the URI as failed and still opens the dialog with
                        // empty metadata, so the user always sees what the playlist knows.
                        if (isNewHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            TrackInfoTask.Listener callback =
                                    new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    if (metadata != null) {
                                    showTrackInfo(audioItem, metadata);
                                    } else {
                                    lastBadHtml = audioItem.uri;
                                    //  Just show what is known so far if the 7.html file was not found.
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // The station's 7.html already failed; do not ask for it again
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }

                    // Asset and file tasks share one callback that shows whatever metadata they
                    // return.
                    pendingAudioItem = audioItem;
                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist's folder
                            String relativePathWithFilename = audioItem.uri;
                            // Without a playlist no folder is used. For example, folder "audio"
                            // and URI "track1.mp3" give "audio/track1.mp3". An empty or null
                            // folder uses the URI as it is.
                            String folderName = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "track1.mp3" open "audio/track1.mp3"
                            // from the assets.
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + relativePathWithFilename
                                    : relativePathWithFilename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException ioe) {
                            // When the asset cannot be opened, the request is dropped and the
                            // progress dialog is removed on the main thread.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingAudioItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileMetadataTask fileTask = new FileMetadataTask(callback);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // The removal is posted rather than run directly, to let the current prepare call
                // finish before the dialog is discarded.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by startWriteSettingsAction. If the permission was granted
        // and a request is still stored, it continues with the storage permission check; otherwise
        // the stored request is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                //  Retry the pending operation
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    startStorageAction(permissionRequestCode, permissionRequestTrack);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // ----------------------------------------------------------------------------------------
    // Operations
    // ----------------------------------------------------------------------------------------
    private void setAsSound(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid position, a track that is
        // not a live stream, and a phone radio for ringtones. Each failure shows a toast and
        // returns. Otherwise SetRingtoneService gets the item, the playlist folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Label for a RingtoneManager type; any type other than ringtone, alarm or notification throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    // ----------------------------------------------------------------------------------------
    // On-screen player
    // ----------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service plays this playlist. Exactly one of play and pause
        // is visible; when a button view is missing, only the other one changes.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint to the accent color; every
     * other mode resets the drawable and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
     * drawable. Each SRC_IN filter replaces the previous one, so ALL_TRACKS ends up tinted with
     * the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //	Text fields
    private void showToast(String text) {
        // The same Toast is reused, so a new message replaces the one on screen instead of queuing
        // behind it.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Views are looked up lazily and cached; when the view is missing the text is silently
     * dropped.
     */
    private void setTotalTime(String text) {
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
        // statusText is stored before the view check, so a title set while the view is missing is
        // still saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Stops the blinking and leaves the current time visible
    private void showTitleBlink() {
        // Does nothing until the current time view has been found.
        if (titleBlinkHandler != null && currentTimeView != null) {
            titleBlinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on every call because onStop clears it. When the service plays this
     * playlist it enables the bar, sets max to the duration, refreshes times and title, restarts
     * the progress loop while playing and installs a seek listener. Otherwise it resets everything
     * to the no-track state and redraws the list.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it is unset or shows no_track, so a title from a
                // NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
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
                // A duration of -1 shows 0:00 as the total time.
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service plays this playlist;
                    // setProgress calls from the updater also reach this method with fromUser
                    // false.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTitleBlink();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ----------------------------------------------------------------------------------------
    // BroadcastReceiver for set as ringtone messages
    // ----------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // BroadcastReceiver for PlaylistManager messages
    // ----------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles manager results. For LOADED and EXPANDED, autoPlay is computed against the
         * previous playlist before the field is replaced: it is true when the service has no list
         * or holds the same one. The new list then takes the saved modes, is adopted by the
         * service, shown and indicated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio39504_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is written back to the file at once.
                    savePlaylistToFile();

                    // The service gets the new instance only if it had no list or the same
                    // playlist, so another screen's playback is not replaced.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            // Nothing saved yet, or the saved file was rejected, so the list is built by expanding
            // instead.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved yet, so expand the playlist
                startPlaylistExpand();
                return;
            }
            // Same handling as LOADED except that no save is sent, since the expand request
            // already asked the manager to save, and the spinner is hidden afterwards.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio39504_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39504.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf; only an expand error
                // changes the screen, by hiding the spinner.
                String statusString = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // BroadcastReceiver for cache service messages
    // ----------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ----------------------------------------------------------------------------------------
    // BroadcastReceiver for service messages
    // ----------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Service broadcasts are ignored unless the service is playing this playlist, so another
         * screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages unless the service is playing this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed bar. Stopped resets
                // the bar and blanks the title unless it already reads no_track. Playing redraws
                // all controls. Paused shows the play button and starts blinking. The rows are
                // redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position in the broadcast moves the bar and the time text,
                    // defaulting to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not already no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // Leave the title blank while stopped
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title with the message when one is sent.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Synchronizes the cache states of the playlist items with the files and the player
    // ----------------------------------------------------------------------------------------
    final class SyncCacheTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Must be set before execute: doInBackground and onPostExecute read the playlist, the
         * services and the list through it.
         */
        Audio39504 activity;

        /**
         * Runs off the main thread and reconciles each playlist item's cache entry with the files
         * on disk and, when the service is bound, with what it is playing. It returns true when
         * any entry changed, so onPostExecute knows to redraw.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With storage caching disabled, every entry marked cached is unmarked and every
                // downloaded one is reset to NONE.
                boolean storageCachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another screen's playlist the service item is AudioItem.empty() and
                    // isServicePlaylist is false, so the service-item branch below cannot run.
                    AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = activity.playlist.size();
                    listChanged = false;
                    for (int position = 0; position < audioItemCount && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isServiceItem = audioItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // An entry marked cached whose file is missing, or whose caching
                                // is off, is unmarked. A DOWNLOADED entry not yet marked becomes
                                // cached when its file exists and NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageCachingEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(fromUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageCachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloads are restarted. PLAYING
                                // or STREAMING entries that are not the service's current track
                                // are set to STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume a queued download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isServiceItem)) {
                                    // The item is marked as playing but the service is not playing it
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the entry as it is and does not count as a change.
                            if (isServicePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Not connected to the service: only check the cached files
                    int audioItemCount = activity.playlist.size();
                    // Without the service only the file checks run; entries that need no change
                    // are skipped with continue.
                    listChanged = false;
                    for (int position = 0; position < audioItemCount && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (storageCachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(fromUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageCachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                // Redisplay the list to show the new states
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
