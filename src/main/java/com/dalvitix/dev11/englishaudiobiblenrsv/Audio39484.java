/*
 * An Android screen that lists the tracks of one audio playlist in a RecyclerView above a control
 * bar, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio39484_PlaylistManager service, whose local broadcasts install the result as
 * currentPlaylist and hand it to the audio service. onStart binds both services and registers
 * three local receivers, and onStop saves, unbinds and unregisters them again. Buttons, row taps
 * and menus become intents to the services, while shuffle and repeat modes live in shared
 * preferences. Track info goes through a progress dialog whose preparation starts a background
 * metadata task, and setting a track as a ringtone chains a write-settings step and a storage
 * permission step.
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
 * Serves as the click listener for the control bar buttons and as both PlaylistAdapter listeners,
 * so the adapter reports row taps and row context menus back here, where the row position is the
 * key into currentPlaylist.
 */
public class Audio39484 extends AndromoActivity
    implements View.OnClickListener,
            PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.TrackClickListener {

    @Override
    protected final String getActivityType() { return "Audio"; }

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares one helper; in the code shown it is used
     * only to answer isAdEnabled with the "none" argument.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    @Override protected final boolean isAdEnabled() {
        return themeHelper.isEnabled(this, "none");
    }

    /**
     * The class names come from the activity_000_classes string array resource, so changing that
     * array changes the answer without touching code.
     */
    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio39484_activity_title);
    }

    /**
     * Set by applyThemeColors only when a real background colour (not -1) arrives, then painted
     * onto the control bar layout.
     */
    private int controlsBackgroundColor;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null until playerConnection delivers the service, so every handler that uses it checks for
     * null first; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Tracks the cache binding so onStart binds only once and onStop unbinds only what it bound.
     */
    private boolean cacheServiceBound;
    /**
     * Taken from the binder in cacheConnection; when null, download and delete requests fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so a background sync cannot outlive the visible screen.
     */
    private Audio39484.SyncCacheTask syncTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated when the track info dialog is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied after layout;
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * These track info strings are filled by fillTrackInfo, written to and read from the
     * saved-state bundle, and each non-empty one becomes a visible row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog to start the task, cleared by showTrackInfo or a cancel, and kept in saved
     * state across recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * URI of the last live stream whose metadata fetch returned null; a later request for the same
     * URI shows empty info without fetching again. It is volatile because the fetch callback
     * writes it while the UI thread reads it.
     */
    volatile String lastBad7Html;

    /**
     * True when Playlist.isExpandable accepts the track resource arrays; gates the load, expand
     * and save round trips through the playlist manager in onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * A request to play the first track once both the service and the playlist are ready;
     * whichever of refreshPlaylistView or onServiceConnected acts on it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Context menu group ids, which also serve as runtime permission request codes in
     * ensureStoragePermission and onRequestPermissionsResult, while each item id carries the row
     * position; the values must stay distinct from each other.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_DOWNLOADED = 11;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    /**
     * Handled in onContextItemSelected as a group id, alongside the true group constants.
     */
    private static final int MENU_ITEM_PLAY_TRACK = 15;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Builds a row's context menu: every item gets the row position as its id and a group id
     * naming the action, so onContextItemSelected can recover both. A null item still gets a
     * generic header, while invalid positions or no playlist give an empty menu; the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int position) {
        if (this.currentPlaylist != null &&
            this.currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = this.currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                    AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO,
                    position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE,
                    position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION,
                    position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE,
                    position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as row position; -1 means no row, so the item
     * goes to super. Every known group returns true, even when its action was skipped because a
     * flag, service or playlist was missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case AUDIO_CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (this.currentPlaylist != null) {
                            AudioItem audioItem =
                                this.currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                // An empty share text falls back to the AudioLabels label for
                                // currentTrackIndex.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(
                                    Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

                // Ringtone, notification and alarm all go through the same two steps: system
                // write-settings access first (only needed from API 23, see canWriteSettings),
                // then storage permission, after which setRingtoneOrSound runs for the row.
                case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position);
                        } else {
                            ensureWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        } else {
                            ensureWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_CONTEXT_MENU_GROUP_ALARM, position);
                        } else {
                            ensureWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_ALARM, position);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_PLAY_NOW:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio39484");
                    break;

                case MENU_ITEM_PLAY_TRACK:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio39484");
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service already holds; choosing them on any other row does nothing.
                case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null &&
                        this.currentPlaylist != null &&
                        this.currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        this.currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null &&
                        this.currentPlaylist != null &&
                        this.currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        this.currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    }
                    break;

                // Rewind on the playing track seeks the service to 0 and clears saved progress; on
                // any other row it can only clear the saved progress, which needs a bound cache
                // service. The adapter is redrawn only when one of these resets happened.
                case AUDIO_CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null &&
                        this.currentPlaylist != null) {
                        boolean changed = false;
                        if (this.currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            this.currentPlaylist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    this.currentPlaylist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                this.currentPlaylist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Only downloadable, non-live items are queued; with no bound cache service the
                // service is started with a DOWNLOAD intent and AUTOPLAY false, so the file is
                // fetched without playing.
                case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem =
                            this.currentPlaylist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadUrl(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY",
                                    false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Play-after-download builds a PendingIntent that starts AudioService at this row
                // with the playlist id, the manager's action prefix and a nested PendingIntent
                // that reloads the saved playlist file. The cache service is given it to fire once
                // the download finishes, with autoplay on. Each PendingIntent gets its own request
                // code from IdGenerator.next.
                case AUDIO_CONTEXT_MENU_GROUP_PLAY_DOWNLOADED:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem =
                            this.currentPlaylist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                            int pendingIntentId =
                                IdGenerator.next();
                            Playlist playlist =
                                this.currentPlaylist;
                            String audioTitle =
                                audioItem.title;
                            Intent audioServiceStartIntent = new Intent(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            audioServiceStartIntent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", position);
                            audioServiceStartIntent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioServiceStartIntent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioServiceStartIntent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39484_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                audioServiceStartIntent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TITLE", audioTitle);
                            }
                            Intent playlistManagerLoadIntent =
                                Audio39484_PlaylistManager.createLoadIntent(this, FILENAME);
                            audioServiceStartIntent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    playlistManagerLoadIntent,
                                    0));
                            PendingIntent  startServicePendingIntent = PendingIntent.getService(
                                this,
                                pendingIntentId,
                                audioServiceStartIntent,
                                0);
                            // A null PendingIntent means nothing could start playback later, so
                            // the user is told instead of queuing a download.
                            if (startServicePendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        startServicePendingIntent);
                                } else {
                                    // Start the audio cache service.
                                    Intent serviceIntent = new Intent(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    serviceIntent.putExtra(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY",
                                        true);
                                    serviceIntent.putExtra(
                                        "com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT",
                                        startServicePendingIntent);
                                    startService(serviceIntent);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio39484");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback as there
                // is for download and delete.
                case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (this.currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem =
                            this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deleting works with or without a binding: bound calls go straight to
                // deleteCached, otherwise the service is started with a DELETE intent for the item
                // URI.
                case AUDIO_CONTEXT_MENU_GROUP_DELETE:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem =
                            this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                // Start the audio cache service.
                                Intent serviceIntent = new Intent(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                serviceIntent.putExtra(
                                    "com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the fetch.
                case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem =
                            this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingAudioItem = audioItem;
                            // The info task is started when the progress dialog is prepared.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Negative positions are ignored; any other position plays through playTrack, which itself
     * needs a bound service.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) return;
        playTrack(position);
        Analytics.trackEvent("Audio", "Play", "Audio39484");
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation at creation, read in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Null until the options menu is built, or when the refresh item has been removed;
     * startRefreshAnimation then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * A refresh animation asked for before the menu existed; onCreateOptionsMenu replays it, and
     * it is kept in saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * When true the share action is forced to show as an always-visible icon; when false the item
     * is removed from the menu.
     */
    private boolean shareActionAllowed = true;

    /**
     * Keeps the refresh item in the menu; set in onCreate from whether the playlist is expandable
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button or a cancel clears it. If it
     * survives recreation, onCreate reloads the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Inflates the menu, shapes the share and refresh items, then returns whatever
     * AndromoActivity.createOptionsMenu returns for the inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater =
            getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation asked for earlier, now that refreshMenuItem exists.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped; the name does not check playback state, callers do.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) &&
               (this.currentPlaylist != null) &&
               this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Ticks the submenu entries from the stored modes: any shuffle mode other than SEQUENTIAL
     * ticks "on", and an unknown repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mainMenu;
        mainMenu = menu.findItem(R.id.shuffle_mode);
        if (mainMenu != null) {
            SubMenu  subMenu = mainMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode sm =
                    getShuffleMode();
                MenuItem itemToCheck = subMenu.findItem(
                    (sm == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        mainMenu = menu.findItem(R.id.repeat_mode);
        if (mainMenu != null) {
            SubMenu subMenu = mainMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm =
                    getRepeatMode();
                MenuItem  itemToCheck;
                switch (rm) {
                    case ALL_TRACKS:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    case OFF:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    default:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave handled false, so the item also reaches super; repeat changes count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean  handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text unless it is empty or the no_track string,
            // then appends the URI for remote items. Example: now playing "Psalm 23" from a remote
            // URI gives the listening_to text for "Psalm 23", a space, then the URI.
            case R.id.share:
                String  shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String  trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem =
                        audioService.getCurrentItem();
                    if (audioItem != null &&
                        audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem =
                        this.currentPlaylist.getCurrentItem();
                    shareText = buildShareText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, currentTrackIndex));
                }
                Intent sendIntent =
                    new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            // Saves the list position before asking the manager to rebuild the playlist from
            // resources, then logs one event tagged with this screen and one without a tag.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio39484");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One reused toast, so a new status message replaces the one on screen rather than queuing
     * behind it.
     */
    private Toast statusToast = null;
    /**
     * Last text given to setTrackTitle, kept even when the view is not found, saved across
     * recreation and compared against no_track to decide when the title may be replaced.
     */
    private String statusText;
    /**
     * Index used to pick an AudioLabels label when share text comes out empty.
     */
    int currentTrackIndex = -1;

    /**
     * The sound request carried across permission dialogs and the settings screen; -1 in both
     * fields means no request, and every outcome path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackId = -1;

    /**
     * Created with the activity on the UI thread, so the runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh launch; played once
     * when the service and playlist are both ready, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Default ARGB colours until applyColorTheme derives real ones; accent marks active controls
     * and secondary marks inactive mode indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * bindRequested stops onStart from issuing a second bind while one is still pending; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Takes the service from the binder's serviceRef, then aligns playlists. If the service holds
     * a non-empty playlist equal to ours by isSamePlaylist, its instance replaces ours in the
     * field and in the adapter, keeping the service's order and index. If it holds none or an
     * empty one, ours is handed to the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder  binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls right away; a playlist the service holds in Paused state also
            // starts the blinking time display.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist  svcPlaylist =
                    audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(svcPlaylist)) {
                        currentPlaylist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An auto-play request that arrived before the service connected runs here. As in
                // refreshPlaylistView, a track index plays only if the service is stopped, or paused
                // on a different playlist. Both flags are cleared so the request runs once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            refreshModeIcons();
        }

        // Only clears the flag; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the service, then calls mergeAndDelete with "audio_cache.dat" before
     * switching the service to this screen's own "Audio39484_cache.dat" file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder  binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio39484_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Also drops infoLoader when the cache service goes away.
            infoLoader = null;
        }
    };

    private MetadataLoader infoLoader;

    // Toggles the current time display while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(
        new Runnable() {
            // Each tick shows or hides the current time view and flips blinkVisible, so the view
            // alternates visibility for as long as the timer runs.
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
    private boolean blinkVisible = false;

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends on pause or stop. It also ends when onStop sets seekBar to null. A position
     * of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int  seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the control bar and list, restores saved state, then picks a playlist source: wait
     * for a load the manager already has running, load the saved file when the playlist is
     * expandable, or build it at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39484_activity_title);

        // setInflatedId(-1) (View.NO_ID) leaves the inflated root with the id from its own layout
        // rather than one set here; if inflation yields nothing the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b =
            findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A saved pending info item counts as showing track info, so the reload below uses a max
        // age of 0 in that case too.
        boolean restoreShowingTrackInfo = false;
        if (savedInstanceState != null) {
            restoreShowingTrackInfo =
                savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoreShowingTrackInfo;
            lastBad7Html =
                savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            pendingAudioItem =
                savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                restoreShowingTrackInfo = true;
            }
            trackInfoTitle =
                savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent =
            getIntent();
        // The auto-play extra is read only when there is no saved state, so a rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is started; the result
        // arrives by broadcast. The expandable flags are computed only on a fresh launch, since
        // saved state already holds them.
        if (Audio39484_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39484_track_types, R.array.Audio39484_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39484_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39484_track_types, R.array.Audio39484_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day maximum age for the saved
                // playlist file; 0 is passed instead when track info is being shown.
                long  maxAgeMillis = 24L * 60 * 60 * 1000;
                if (restoreShowingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot expand is built synchronously from the four resource
                // arrays with the stored modes, then shown at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resources = expander.addTracks(
                    this,
                    R.array.Audio39484_track_files,
                    R.array.Audio39484_track_titles,
                    R.array.Audio39484_track_descriptions,
                    R.array.Audio39484_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                currentPlaylist = resources.build();
                refreshPlaylistView();
            }
        }

        // Volume buttons should always control media, not ringtone.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; reloadAds repeats this call.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 makes applyColorTheme take its colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * -1 as background leaves the control bar colour as it is; the foreground colour is passed on,
     * where -1 again means the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout =
                findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    // A color of -1 takes the colors from the toolbar theme.
    private void applyColorTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, resId));
            }
        } else {
            accentColor = color;
        }
        // Secondary starts equal to accent and is replaced by the theme's secondary text colour
        // when the toolbar theme resolves; if it does not (resId 0) and color was -1, accent also
        // keeps its previous value.
        secondaryColor = accentColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, resId), accentColor);
        }

        // Play, pause, prev, next, title and both times use accent; the shuffle and repeat
        // indicators start in secondary, and updateShuffleIcon and updateRepeatIcon switch them to
        // accent when a mode is on.
        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service with a START intent carrying player type 0 and binds the cache
     * service. It registers the service, ringtone and playlist manager receivers unless already
     * present, then refreshes the controls from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound &&
            !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                "com.dalvitix.dev11.englishaudiobiblenrsv.audio.action.START", null,
                this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Coming back to an expandable playlist, the manager's last status picks the work: EXPANDED
     * rebuilds from resources again, SAVED reloads the saved file with a one-day age limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                Audio39484_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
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
     * Stores the list scroll position, player state and current index each time the screen loses
     * focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Puts the content ad back into contentAdLayout after the base class reloads.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views. A
     * null trackTitleView makes updatePlaybackUi replace the title on return, and a null seekBar
     * ends the progressUpdater loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio39484_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info task and stops the blink timer before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key must match on
     * both sides.
     */
    private static final String STATE_SHOWING_TRACK_INFO =
        "ShowingTrackInfo";

    private static final String STATE_LAST_BAD_7HTML =
        "LastBad7Html";

    private static final String STATE_GETTING_TRACK_INFO =
        "GettingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE =
        "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM =
        "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST =
        "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR =
        "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST =
        "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION =
        "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y =
        "TrackInfoScrollY";

    private static final String STATE_STATUS_TEXT =
        "StatusText";

    private static final String STATE_START_PROGRESS_WHEN_READY =
        "StartProgressWhenActionReady";

    private static final String STATE_NEED_REFRESH_ACTION =
        "NeedRefreshAction";

    private static final String STATE_PLAYLIST_IS_EXPANDABLE =
        "PlaylistIsExpandable";

    /**
     * The scroll offset is read from the live dialog view only while track info is open; otherwise
     * the key is absent and onCreate reads 0. Pending item and all info strings are saved either
     * way.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingAudioItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7HTML, lastBad7Html);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * JSON file the playlist manager loads from and saves to; it also goes into the reload intent
     * nested in play-after-download.
     */
    private static final String FILENAME =
        "Audio39484_playlist.json";

    /**
     * Path given to every PlaylistExpander built here, the same for the direct build and the
     * expand request.
     */
    private static final String PLAYLIST_ID = "Audio39484/playlist_342287_214224_39484";

    /**
     * Hands the manager a playlist, built here without adding tracks, that carries the path, modes
     * and owner class. It then starts an EXPAND request carrying the four resource array ids, the
     * file name and save-after-expanding. The result returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio39484_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39484_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio39484_track_files);
        expandIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio39484_track_titles);
        expandIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio39484_track_descriptions);
        expandIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio39484_track_types);
        expandIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
            FILENAME);
        expandIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * "listIndex" saved by savePlaybackPosition, or 0 if none. With no bound service the auto-play
     * request stays pending for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                this.currentPlaylist,
                R.layout.audio_list_row_audio39484));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        SharedPreferences settings =
            getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int  listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.currentPlaylist != null && audioService != null) {
            // An auto-play index plays only when the service is stopped, or paused on a different
            // playlist, so a track already playing from this list is not interrupted; the request
            // is dropped either way.
            if (autoPlayTrackIndex >= 0) {
                boolean servicePlaylistMatches = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean servicePlaylistMatches = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item through the adapter; with no
     * item or no service nothing is sent, though the index has already moved. The service gets
     * this playlist and a PLAY intent with the index. A null trackTitleView forces the next
     * updatePlaybackUi to rewrite the title.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and the UI refresh waits
            // for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem  item = refreshMenuItem;
            MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem  item = refreshMenuItem;
            MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * With the service holding this playlist, fills the seek bar, times and title from the service
     * and starts the once-a-second updater while playing. Otherwise it disables and resets every
     * control, shows no_track, stops the blink and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, nothing was set, or it
                    // shows no_track, so an error or status text from the receiver stays visible.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                    // Only user drags count; the service seeks only when it holds this playlist,
                    // while the time label follows the thumb either way.
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a LOAD request for the saved file with the given age limit; the manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.action.LOAD",
            null,
            this,
            Audio39484_PlaylistManager.class);
        serviceIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
            FILENAME);
        serviceIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The manager reads the playlist to write from its static setter, so it must be set before the
     * SAVE request starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
            "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.action.SAVE",
            null,
            this,
            Audio39484_PlaylistManager.class);
        serviceIntent.putExtra(
            "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME",
            FILENAME);
        Audio39484_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(serviceIntent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is reported and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean  actuallyPlaying =
            playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each only
     * for SHUFFLE. The service's copy is shuffled only when its order differs from the local one,
     * so both can keep the same order. The mode is committed to preferences, and the toast shows
     * only for a non-empty message: menu choices pass null, the indicator passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String toastMessage) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist  svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                boolean  needShuffle = true;
                if (this.currentPlaylist != null) {
                    if (svcPlaylist.hasSameOrder(this.currentPlaylist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(sm);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor =
                settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * value reset the drawable and use the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        ImageButton  btn =
            findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (sm) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable and ALL_TRACKS uses the plain one, both in
     * accent; OFF and unknown values use the plain drawable in secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        ImageView  icon =
            findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (rm) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    icon.setColorFilter(color);
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are skipped; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the icon and commits the
     * name under "REPEAT_MODE", the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = rm;
        }
        updateRepeatIcon(rm);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor =
                settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A named preferences file, so the stored modes are read by name, unlike the list position,
     * which getPreferences keeps per activity.
     */
    private SharedPreferences getAudioPreferences() {
        final String  PREFS_NAME = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioActivity";
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Looks up the view once and caches it; these setters do nothing when the control bar has no
     * such view.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is saved and compared even when
     * the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Leaves the time view visible after stopping, so it never stays hidden mid-blink; does
     * nothing until the view has been looked up.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (NO_POSITION, such as an
     * empty list or a row taller than the screen), plus the playlist's player state name and
     * current index; commit writes synchronously.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int i =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) i = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor =
                    settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Icons follow the stored preferences rather than the playlist objects.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Matches a newly loaded playlist to what the service is playing before handing it over. If
     * the service's playlist is a different playlist the method returns and leaves the service
     * alone. If it is the same one but not equal to ours, the current index is recovered and
     * copied over. The service's playback state is copied in every case where it has a playlist.
     */
    private void applyLoadedPlaylist(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist  svcPlaylist =
                    audioService.getPlaylist();
                if (svcPlaylist != null) {
                    Playlist.checkState();
                    if (!svcPlaylist.isEqualTo((Object)this.currentPlaylist)) {
                        if (svcPlaylist.isSamePlaylist(playlist)) {
                            int currentPlaylistPos =
                                svcPlaylist.getCurrentIndex();
                            // The service's index is trusted only if its item is the one actually
                            // playing; otherwise the playing item is searched in the loaded list,
                            // first as an item and then by URI. Example: service index 3 but the
                            // playing track now sits at 4 in the loaded list, so index 4 is used;
                            // -1 or an out-of-range value is not applied.
                            if (currentPlaylistPos == -1 ||
                                !AudioItem.areSame(svcPlaylist.getItem(currentPlaylistPos), audioService.getCurrentItem())) {
                                int currentTrackIndex = -1;
                                AudioItem ci =
                                    audioService.getCurrentItem();
                                if (ci != null) {
                                    currentTrackIndex = playlist.indexOf(ci);
                                    if (currentTrackIndex == -1) {
                                        currentTrackIndex = playlist.indexOfUri(ci.uri);
                                    }
                                }
                                currentPlaylistPos = currentTrackIndex;
                            }
                            if (playlist.isValidIndex(currentPlaylistPos)) {
                                playlist.setCurrentIndex(currentPlaylistPos);
                            }
                        } else {
                            return;
                        }
                    }
                    playlist.playerState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and, when
     * the service is bound, with live playback; it returns true when any record changed so the
     * rows are redrawn. It reads the screen's fields through activity from the worker thread.
     */
    final class SyncCacheTask
        extends AsyncTask {

        Audio39484 activity;

        @Override protected final Object doInBackground(Object[] params) {
            boolean  playlistDirtied = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean enableOfflineCache = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistAtHand =
                        activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistAtHand ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int  trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String dataSource = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(dataSource)) {
                            CacheItem item =
                                activity.audioCacheService.getCacheItem(dataSource);
                            // A record marked saved loses that mark when caching is off or its
                            // file is gone; a DOWNLOADED one not yet saved is marked saved if its
                            // file exists, or reset to NONE otherwise.
                            if (item.cached) {
                                if (!(enableOfflineCache && activity.isCachedFile(item.fileName))) {
                                    activity.audioCacheService.setSaved(dataSource, false);
                                    playlistDirtied = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableOfflineCache && activity.isCachedFile(item.fileName)) {
                                    activity.audioCacheService.setSaved(dataSource, true);
                                } else {
                                    activity.audioCacheService.setState(dataSource, CacheItem.CacheState.NONE);
                                }
                                playlistDirtied = true;
                            }
                            CacheItem.CacheState cacheState = item.state;
                            // With auto-download on, a queued downloadable item that is not a live
                            // stream is handed back to the cache service.
                            if (autoDownloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(audioItem.uri);
                                    }
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!(isPlaylistAtHand && isCurrentItem)) {
                                    activity.audioCacheService.setState(dataSource, CacheItem.CacheState.STOPPED);
                                    playlistDirtied = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped service leaves its state as is.
                        if (isPlaylistAtHand && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(dataSource, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(dataSource, CacheItem.CacheState.PLAYING);
                                }
                                playlistDirtied = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(dataSource, CacheItem.CacheState.PAUSED);
                                playlistDirtied = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String dataSource = audioItem.uri;
                        if (activity.audioCacheService.containsItem(dataSource)) {
                            CacheItem item =
                                activity.audioCacheService.getCacheItem(dataSource);
                            if (item.cached) {
                                if (!(enableOfflineCache && activity.isCachedFile(item.fileName))) {
                                    activity.audioCacheService.setSaved(dataSource, false);
                                    playlistDirtied = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableOfflineCache && activity.isCachedFile(item.fileName)) {
                                    activity.audioCacheService.setSaved(dataSource, true);
                                } else {
                                    activity.audioCacheService.setState(dataSource, CacheItem.CacheState.NONE);
                                }
                                playlistDirtied = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistDirtied);
        }

        /**
         * Redraws the rows only when the pass changed something and the list still exists.
         */
        @Override protected final void onPostExecute(final Object result) {
            boolean  needToUpdateUI =
                ((Boolean)result).booleanValue();
            if (!isCancelled() && needToUpdateUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }

    /**
     * Receives playlist manager broadcasts and installs their results. LOADED and EXPANDED replace
     * currentPlaylist with the manager's playlist, reapply the stored shuffle and repeat modes
     * over those in the file, match it to the service and redraw. NOT_LOADED falls back to
     * expanding, and ERROR stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap below: the service gets the new playlist only when it
                // is bound and holds no playlist or the same one as the outgoing currentPlaylist,
                // so playback from another playlist is not replaced.
                boolean  shouldSaveServicePlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(Audio39484.this.currentPlaylist))) {
                    shouldSaveServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio39484_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio39484.this.currentPlaylist = playlist;
                    Audio39484.this.currentPlaylist.repeatMode = repeatMode;
                    Audio39484.this.currentPlaylist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio39484.this.currentPlaylist);
                    refreshPlaylistView();
                    refreshModeIcons();
                    // Writes the loaded playlist straight back, so the reapplied modes and
                    // recovered index are saved.
                    savePlaylist();
                    if (shouldSaveServicePlaylist) {
                        audioService.setPlaylist(Audio39484.this.currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean  shouldSaveServicePlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(Audio39484.this.currentPlaylist))) {
                    shouldSaveServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio39484_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio39484.this.currentPlaylist = playlist;
                    Audio39484.this.currentPlaylist.repeatMode = repeatMode;
                    Audio39484.this.currentPlaylist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio39484.this.currentPlaylist);
                    refreshPlaylistView();
                    refreshModeIcons();
                    if (shouldSaveServicePlaylist) {
                        audioService.setPlaylist(Audio39484.this.currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the animation even when the manager handed back no playlist.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.Audio39484.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra =
                    intent.getStringExtra(
                        "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name
                    // PlaylistStatus does not define.
                    PlaylistStatus psstatus =
                        PlaylistStatus.valueOf(extra);
                    switch (psstatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service; everything is ignored unless the
     * service holds this playlist, so playback of another playlist never drives these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();
            if (!isPlaylistPlaying()) return;
            // Each state sets the title, buttons, progress and blink to match; Preparing already
            // shows pause and resets the time to 0:00, and every state change redraws the rows so
            // the current track marker follows.
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is cleared unless it already shows no_track.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String  nowPlayingText = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text while the service is stopped becomes
                // blank unless the title currently reads no_track. Example: stopped with the title
                // "Genesis 1" and new text "Genesis 2" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev11.englishaudiobiblenrsv.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; since it is not no_track, updatePlaybackUi
                // keeps it while the title view stays cached.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here.
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * These flags gate both the context menu entries and their handlers; with these values, of the
     * four sound and share entries only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Records the request, then acts at once if storage permission is already granted, clearing
     * the record. Otherwise it asks with the menu group id as request code, first showing a
     * rationale dialog when the system suggests one. onRequestPermissionsResult finishes the job.
     */
    private void ensureStoragePermission(int type, int trackId) {
        pendingPermissionType = type;
        pendingTrackId = trackId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio39484.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackId = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            switch (type) {
                case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
                    setRingtoneOrSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
                    setRingtoneOrSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_ALARM:
                    setRingtoneOrSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; the cancel listener covers
     * back presses and outside taps.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener onClickChoice,
        DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickChoice)
                .setNegativeButton(android.R.string.cancel, onClickChoice)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the menu group, and the row comes from pendingTrackId. Example: ringtone
     * on row 5 asks with code 1, and a grant calls setRingtoneOrSound(5, TYPE_RINGTONE). The
     * pending fields are cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case AUDIO_CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackId = -1;
    }

    /**
     * Always explains first; OK opens the system write-settings screen for this package and keeps
     * the pending request until onActivityResult, while any other choice drops it.
     */
    private void ensureWriteSettingsPermission(int type, int trackId) {
        pendingPermissionType = type;
        pendingTrackId = trackId;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev11.englishaudiobiblenrsv"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackId = -1;
                }
            });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Task callbacks can arrive off the UI thread, so only the pending fields are cleared here and
     * all dialog work is posted to mainHandler. Removing the progress dialog makes a new one for
     * the next request. The analytics label records whether the URI matches lastBad7Html.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata response) {
        pendingInfoTask = null;
        pendingAudioItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, response);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBad7Html.
     */
    private boolean isDifferentFromLastHtml(String urlSpec) {
        return (urlSpec != null) && !(urlSpec.equals(lastBad7Html));
    }

    /**
     * Creates the two managed dialogs once per id; the track info view is kept in trackInfoView
     * for onPrepareDialog. Cancelling the progress dialog cancels the running task and removes the
     * dialog only when a task is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface di) {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface di) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingAudioItem = null;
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

    /**
     * Runs before each show of a managed dialog. For track info it fills the rows from the saved
     * strings. For the progress dialog it starts the fetch chosen by item type: live stream,
     * bundled asset or other file. A missing item just removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                // A live stream is fetched only if its URI differs from the last one that returned
                // no metadata; a null result stores the URI as lastBad7Html and shows empty info,
                // and a repeat request shows empty info at once.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                if (metadata == null) {
                                    lastBad7Html = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata != null ? metadata : StreamMetadata.empty());
                            }
                        });
                        pendingInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingAudioItem = audioItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(audioItem, metadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingInfoTask = task;
                    try {
                        String assetPath =
                            audioItem.uri;
                        // Asset URIs are relative to the playlist folder when one is set. Example:
                        // folder "audio" and URI "gen01.mp3" open "audio/gen01.mp3".
                        String assetFolder =
                            this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        this.pendingAudioItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(callback);
                pendingInfoTask = task;
                task.execute(new String[] { audioItem.uri });
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next main loop turn.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    // Shows the heading, line and text of one track info row when the text is not empty;
    // returns true when the text has been set.
    private boolean showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = trackInfoView.findViewById(textId);
        // Returns false when the text view itself is missing, even for non-empty text; the caller
        // uses the result to decide whether to restore the scroll offset.
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Metadata counts as present unless it is null or the same object returned by
     * StreamMetadata.empty(). A song title is added after a blank line, for example "Genesis 1",
     * two line separators, then the song title. The stream summary lists online status (any
     * non-zero status is online), listeners, peak, maximum and bitrate. Artist, album and year are
     * always blank, so their rows stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + property + property + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise true when
     * the file exists at the service's path.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * After the settings screen, a granted write permission continues with the storage step for
     * the recorded request, while a refusal drops it; super is called in both cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackId != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackId);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Assumes a phone radio when no TelephonyManager is returned.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager  manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int telephonyPhoneType =
                manager.getPhoneType();
            return (telephonyPhoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and for a ringtone that a phone radio exists. Only then does
     * it start SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
     * each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int position, int soundType) {
        String state =
            Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (!isTelephonyAvailable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast toast = Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra(
                                "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                            serviceIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeString = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeString;
    }

    /**
     * Read from PodcastPreferences in each onStart; STREAM until then.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Shows the title with the item's year, album and artist in brackets, joined by ", " in that
     * order, and adds the URI for remote items; without a title only the URI is used. Example:
     * title "Ruth 1", year "1989", artist "Anon", no album gives "Ruth 1 (1989, Anon)". The result
     * always goes through the listening_to format, even when empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String  shareText = "";
        if (audioItem != null) {
            String audioItemTitle =
                audioItem.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0) {
                String metadataTitle = audioItem.year;
                String metadataAlbum = audioItem.album;
                String metadataArtist = audioItem.artist;
                boolean hasTitle = false;
                if (metadataTitle != null && metadataTitle.length() > 0) hasTitle = true;
                boolean hasAlbum = false;
                if (metadataAlbum != null && metadataAlbum.length() > 0) hasAlbum = true;
                boolean hasArtist = false;
                if (metadataArtist != null && metadataArtist.length() > 0) hasArtist = true;
                if (hasTitle || hasAlbum || hasArtist) {
                    shareText = audioItemTitle + " (";
                    if (hasTitle) {
                        shareText += metadataTitle;
                        if (hasAlbum) shareText += ", " + metadataAlbum;
                        if (hasArtist) shareText += ", " + metadataArtist;
                    } else if (hasAlbum) {
                        shareText += metadataAlbum;
                        if (hasArtist) shareText += ", " + metadataArtist;
                    } else if (hasArtist) {
                        shareText += metadataArtist;
                    }
                    shareText += ")";
                } else {
                    shareText = audioItemTitle;
                }
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += audioItem.uri;
                }
            } else {
                String audioItemUrl = audioItem.uri;
                if (audioItemUrl != null && audioItemUrl.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play sends the playlist's current index, which can be -1 when no track is current, and 0
     * only when there is no playlist. Prev and next go to the service when it holds this playlist,
     * and otherwise only move the local index and redraw.
     */
    @Override public void onClick(final View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(this.currentPlaylist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int initialTrackIndex = 0;
                    if (this.currentPlaylist != null) {
                        initialTrackIndex = this.currentPlaylist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TRACK_INDEX", initialTrackIndex);
                    playIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    Analytics.trackEvent("Audio", "Play", "Audio39484");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads the mode name stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL when unset;
     * Enum.valueOf throws for a stored name the enum does not define. The playlist, then the
     * service, are consulted only when no value was read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        Playlist.ShuffleMode sm = null;
        if (settings != null) {
            sm = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (sm == null) {
            if (this.currentPlaylist != null) {
                sm = this.currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Same pattern under "REPEAT_MODE", with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getAudioPreferences();
        Playlist.RepeatMode rm = null;
        if (settings != null) {
            rm = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (rm == null) {
            if (this.currentPlaylist != null) {
                rm = this.currentPlaylist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * The playlist shown and controlled here; it is replaced by load and expand results and by the
     * service's instance on connect, and stays null until one of these arrives for expandable
     * playlists.
     */
    private Playlist currentPlaylist;

    /**
     * Overrides the inherited hook with no action and does not call the base implementation.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
