/*
 * Runs load, expand, save and cancel requests sent to it as intents, one at a time on the
 * IntentService worker thread. Cancel requests are handled right away on the main thread by
 * marking the stored loader or expander as cancelled; the worker checks those marks after its work
 * returns. Expand and save both act on the static current playlist, so a load or a
 * setCurrentPlaylist call has to come first. Each status change is written both to a field and to
 * shared preferences, which the static query methods read without needing a running instance.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads a Playlist from a file, expands the current Playlist with track information
 * taken from string-array resources, or saves a Playlist to a file. Every result is
 * reported through a local broadcast, and the current status is kept in the
 * shared preferences so that other components can query it.
 */
public class Audio39547_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance; it is replaced only by a load or expand
     * that finishes without being cancelled, or by setCurrentPlaylist, and it is read by expand
     * and save.
     */
    private static Playlist currentPlaylist;
    private      LocalBroadcastManager          broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so once true it makes every later load
     * or expand in this instance report as cancelled.
     */
    private volatile boolean cancelled;

    public Audio39547_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio39547_PlaylistManager");
    }

    /**
     * Lets other components replace the playlist that a later expand or save request will act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every result path
        // sends through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled; only loading or expanding is.
        if ((this.status != PlaylistStatus.SAVING) &&
         (this.playlistLoader != null) &&
         (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the expander is cancelled no matter what the status is.
        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel request stops the running work right away instead of waiting in the queue.
        if ((intent != null) && ActionCancel.equals(intent.getAction()))
        {
            // The worker checks this flag after a load returns and before an expand begins, so
            // work already under way still finishes its current step.
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            // Stopping the IntentService also drops intents that are queued but not yet handled,
            // so requests sent before the cancel are discarded too.
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
     }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ActionLoad.equals(action))
            {
                // Written before any validation, so isLoadingOrExpanding reports true during the
                // whole load, including the file read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ExtraFilename);
                // Defaults to 24 hours.
                final long maxAgeMilliseconds = intent.getLongExtra(ExtraMaxAgeMilliseconds, 86400000L);
                // If filename does not exist or is blank, report an error.
                if ((filename == null)  ||  "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH by itself; on
                    // cancel it leaves LOADING, and the check below replaces that.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation takes priority over the result: even if the loader finished and
                    // returned a playlist, CANCELLED_LOADING is reported and the current playlist
                    // is left as it was.
                    if (this.cancelled  ||  ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(BroadcastPlaylistLoaded);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only here, after a load that
                                // was not cancelled.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra(ExtraFilename, filename);
                                intentBroadcast.putExtra(ExtraPlaylistId, playlist.id);
                                this.broadcastManager.sendBroadcast(intentBroadcast);
                            }
                        }
                        else
                        {
                            // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BroadcastPlaylistNotLoaded);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(ExtraStatus, this.status.name());
                            intentBroadcast.putExtra(ExtraFilename, filename);
                            this.broadcastManager.sendBroadcast(intentBroadcast);
                        }
                }
            }
            else if (ActionExpand.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a setCurrentPlaylist call made during the expansion
                // cannot change which playlist is expanded.
                final Playlist finalPlaylist = currentPlaylist;
                if (finalPlaylist != null)
                {
                    final String playlistId = finalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, so the caller must
                    // supply all four ids for getStringArray below to find real arrays.
                    final int filesResId  = intent.getIntExtra(ExtraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
                    final int trackTypeResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(ExtraFilename);
                    // A null filename passes this test, because "".equals(null) is false; with the
                    // flag set, saveAfterExpanding is then true, and savePlaylist rejects the null
                    // name with ERROR_SAVING after the expand succeeds.
                    final boolean saveAfterExpanding = (! "".equals(filename))  &&  intent.getBooleanExtra(ExtraSaveAfterExpanding, false);

                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so an expand queued after a cancel
                    // returns at once with only the playlist id in the error.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,  finalPlaylist.id);
                        return;
                    }
                    else  if (finalPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in a field instead of a local so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            this.playlistExpander = new Playlist.PlaylistExpander(finalPlaylist.id, finalPlaylist.title);
                            if (this.playlistExpander != null)
                            {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypeResId);
                                // Copies the shuffle and repeat modes so the expanded playlist
                                // keeps the playback settings of the one it replaces.
                                playlistExpander.shuffleMode = finalPlaylist.shuffleMode;
                                playlistExpander.repeatMode = finalPlaylist.repeatMode;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand wins over any result, so a built
                    // playlist is thrown away and the current playlist stays the same.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and before
                            // receivers get the broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                // The FILENAME extra is not sent with this broadcast.
                                final Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(BroadcastPlaylistExpanded);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                intentBroadcast.putExtra(ExtraPlaylistId, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(intentBroadcast);
                            }
                            // The save runs inside the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // No current playlist to expand, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ActionSave.equals(action))
            {
                // Setting SAVING here also stops onDestroy from cancelling the loader while the
                // file is written.
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or set yet, savePlaylist finds null and reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio39547_PlaylistManager.ExtraFilename));
            }
            else
            {
                if (ActionCancel.equals(action))
                {
                    // Cancelling is handled in onStartCommand.
                }
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh enough; a cancel, a failure, an
     * old file or a missing file all give null, with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (this.playlistLoader != null)
        {
            try
            {
                // Taken before the load so the age is measured from when the request started.
                final long timeCurrent = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
                {
                    // fall through to return null to indicate no playlist was loaded.
                    if (this.playlistLoader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long millisecondsSinceFileAccessed = timeCurrent  - this.playlistLoader.timestamp;
                    // A max age of 0 or less turns the check off; a negative age, meaning a
                    // timestamp later than now, counts as stale. Example: max age 86,400,000 and a
                    // timestamp 25 hours old gives 90,000,000 > 86,400,000, so STALE.
                    if ((maxAgeMilliseconds > 0)  &&  ((millisecondsSinceFileAccessed < 0)  ||  (millisecondsSinceFileAccessed > maxAgeMilliseconds)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // Converted only once the age check passes, so a stale file never becomes
                        // the current playlist.
                        loadedPlaylist = this.playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException exception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Becomes true only after save returns without throwing; any other path reaches the error
        // report at the end.
        boolean success = false;
        if ((playlist != null)  &&  (filename != null)  &&  ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, so onDestroy sees this loader too, and the SAVING
            // status keeps it from being cancelled there.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null)
            {
                try
                {
                    this.playlistLoader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BroadcastPlaylistSaved);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(ExtraFilename, filename);
                    this.broadcastManager.sendBroadcast(intentBroadcast);
                }
                catch (IOException exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        // Covers a null playlist, a null or blank filename and an IOException, and each one ends
        // as ERROR_SAVING with an error broadcast.
        if ( ! success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance's own broadcasts and cancel checks, while the preference
     * serves getStatus for other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
            if (sharedPrefEditor != null)
            {
                sharedPrefEditor.putString(SharedPrefKeyStatus, status.name());
                // commit writes synchronously, so a getStatus call made just after this sees the
                // new value.
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Reads only the preference, so it works when no service instance is running, and it returns
     * UNKNOWN if no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        if ((sharedPreferences != null)  &&  sharedPreferences.contains(SharedPrefKeyStatus))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SharedPrefKeyStatus, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Since the status is stored, this reports what the service last recorded, not whether a
        // service instance exists.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent naming this service, to be passed to startService so the load is
        // queued.
        final Intent intent = new Intent(ActionLoad, null, context, Audio39547_PlaylistManager.class);
        intent.putExtra(ExtraFilename, filename);
        intent.putExtra(ExtraMaxAgeMilliseconds, 0L);   // Load whatever's in the file regardless of its age
        return intent;
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The status name lets receivers tell apart the causes that share this one error action.
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BroadcastError);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(Audio39547_PlaylistManager.ExtraStatus, this.status.name());
        // Extras are added only when known, so receivers must allow for a missing filename or
        // playlist id.
        if (filename != null)
            intentBroadcast.putExtra(ExtraFilename, filename);
        if (playlistId != null)
            intentBroadcast.putExtra(ExtraPlaylistId, playlistId);
        this.broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Every action and broadcast name starts with this prefix, so receivers can use it to build
     * their intent filters.
     */
    public static String getActionPrefix()
    {
        return ActionPrefix;
    }

    /**
     * Name of the private preferences file that holds the stored status under SharedPrefKeyStatus.
     */
    private static final String PreferencesName = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager";
    private static final String ActionPrefix = "com.dalvitix.dev11.englishaudiobiblenrsv.Audio39547.PlaylistManager.";
    private static final String ActionLoad = ActionPrefix + "action.LOAD";
    private static final String ActionSave = ActionPrefix + "action.SAVE";
    private static final String ActionExpand = ActionPrefix + "action.EXPAND";
    private static final String ActionCancel = ActionPrefix + "action.CANCEL";
    private static final String BroadcastError = ActionPrefix + "broadcast.ERROR";
    private static final String BroadcastPlaylistLoaded = ActionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BroadcastPlaylistNotLoaded = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BroadcastPlaylistExpanded = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BroadcastPlaylistSaved = ActionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String ExtraFilename = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILENAME";
    private static final String ExtraMaxAgeMilliseconds = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ExtraFilesResId = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.FILES_RES_ID";
    private static final String ExtraTitlesResId = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ExtraDescriptionsResId = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ExtraTrackTypesResId = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ExtraSaveAfterExpanding = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Public so receivers can read the status and playlist id from the broadcasts without reaching
     * the private names.
     */
    public static final String ExtraStatus = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.STATUS";
    public static final String ExtraPlaylistId = "com.dalvitix.dev11.englishaudiobiblenrsv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SharedPrefKeyStatus = "STATUS";
}
