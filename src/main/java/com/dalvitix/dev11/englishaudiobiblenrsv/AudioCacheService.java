/*
 * Runs an Android service that keeps a map of downloaded audio files keyed by source URI, starts
 * downloads for them, and stores that map in named cache files through separate saver, loader and
 * updater services. Requests arrive as start intents or as direct calls through the binder.
 * Results come back as local broadcasts, and four inner receivers route them into shared state:
 * the active cacheMap, currentFileName, the pending save and load names, the queued URL set and
 * the active download count. That count keeps the service in the foreground with a progress
 * notification. When a receiver sees the last tracked download end, it saves the map if it changed
 * since the last save. Every item state change is re-broadcast to the app, and a static registry
 * lets a map be found again by cache file name.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one active AudioCacheMap at a time, named by currentFileName; any other map is reachable
 * only through the static registry, by the name it was registered under.
 */
public class AudioCacheService
        extends Service
        implements MetadataLoader
{
    /**
     * Maps a cache file name to the AudioCacheMap registered for it. It is created lazily by
     * registerCache and is static, so every instance in the process sees it, and a map registered
     * here can still be found after the service is destroyed and created again.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Carries every broadcast this service sends and receives; such broadcasts stay inside the
     * app's process and are delivered later on the main thread, not during sendBroadcast.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built on first use by getNotificationBuilder and reused for every download notification
     * afterwards.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver field is non-null exactly while its receiver is registered; onCreate registers
     * only when the field is null and onDestroy unregisters and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of download requests still holding the foreground notification. It rises in download
     * and falls when a tracked URL finishes, is cancelled or fails; when it would reach zero or
     * below it is set back to zero and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Optional outside listener that gets every item status change after the STATUS_CHANGE
     * broadcast; null means nobody is told directly.
     */
    private MetadataLoader.StatusListener statusListener;
    /**
     * URLs handed to the downloader and not yet finished. It is kept null instead of empty: each
     * place that removes a URL sets it back to null when the last entry goes, and isQueued treats
     * null as an empty queue.
     */
    private Set<String> queuedUrls;
    /**
     * Name of the cache file the active map belongs to; empty until setCurrentFile or switchCache
     * picks one. Save and load requests without a file name fall back to it, and downloader
     * broadcasts compare their cache file name against it.
     */
    private String currentFileName = "";
    /**
     * Names of the save and load in flight, used to drop a repeated request for the same name and
     * to ignore saver or loader broadcasts for other files; queuedFileName is a load to start once
     * the pending save ends. The first two start as null and are set to empty when their receivers
     * are registered in onCreate.
     */
    private String pendingSaveName, pendingLoadName, queuedFileName = "";
    /**
     * Wall-clock times in milliseconds. The map counts as changed only when lastChangeTime is
     * later than lastSaveTime, so a change and a successful save in the same millisecond leave it
     * counted as saved.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Sets up the notification channel, the active map and the four broadcast receivers. Because
     * each receiver is registered only while its field is null, running this again on the same
     * instance does not add a second registration.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the channel id "audio_cache" is repeated
        // in getNotificationBuilder, so the two must be changed together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration, and hidden on the lock screen,
            // keeps the ongoing download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already builds a map, so this replaces only a missing map or the
        // static AudioCacheMap.EMPTY instance. The status listener is attached in either case, so
        // changes in the map reach this service's broadcasts.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = internalStatusListener;
        if (downloaderReceiver == null)
        {
            // These action strings are compared again in FileDownloaderReceiver.onReceive; an
            // action added to the filter needs a matching branch there.
            IntentFilter downloaderFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            // Setting pendingSaveName to empty gives it a starting value before any SAVED,
            // CANCELLED or ERROR broadcast is compared against it.
            IntentFilter saverFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null)
        {
            // Besides LOADED, CANCELLED and ERROR, the loader can report FILE_NOT_FOUND, which the
            // receiver treats separately for merge-and-delete loads.
            IntentFilter loaderFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null)
        {
            // These broadcasts report the result of AudioCacheUpdater, which
            // FileDownloaderReceiver starts for downloads that belong to a cache file other than
            // the current one.
            IntentFilter updaterFilter = new IntentFilter("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches start intents by action; START only brings the service up. For save and load, a
     * missing or empty FILENAME extra falls back to currentFileName, and if that is empty too,
     * startSave or startLoad ignore the empty name. START_NOT_STICKY keeps the system from
     * recreating the service after killing it unless intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (!action.equals(ACTION_START))
        {
            if (action.equals(ACTION_SAVE_CACHE))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                // With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
                // last successful save; for example lastChangeTime 5000 against lastSaveTime 7000
                // skips it, while 9000 against 7000 saves.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChangedSinceSave())
                    saveCache(filename);
            }
            else if (action.equals(ACTION_LOAD_CACHE))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                startLoad(filename);
            }
            else if (action.equals(ACTION_SET_ITEM))
            {

            }
            else if (action.equals(ACTION_DOWNLOAD))
            {
                // The optional PendingIntent is passed on to the downloader and sent back on
                // DOWNLOADED, where it is fired if AUTOPLAY is set.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean forceDownload =
                        intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoPlay =
                        intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoPlayIntent =
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(fromUri, forceDownload, autoPlay, autoPlayIntent);
            }
            else if (action.equals(ACTION_DELETE))
            {
                // Deletes through the active map only; a URI it has no cached file for is left
                // alone.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCached(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Finishes the save that startSave started. A broadcast for any name other than
     * pendingSaveName is ignored, so results of older or unrelated saves cannot clear the pending
     * state. Each handled outcome clears pendingSaveName and then starts the queued load, if one
     * is waiting, so that load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName))
                {
                    // Only SAVED moves lastSaveTime; after a cancelled or failed save
                    // hasChangedSinceSave stays true, so the next check saves again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    pendingSaveName = "";
                    if (queuedFileName !=null && queuedFileName.length() > 0)
                    {
                        // startLoad also clears queuedFileName when the names match, but it does
                        // nothing when that name is already the pending load; the reset below
                        // covers that case.
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName))
                {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (queuedFileName !=null && queuedFileName.length() > 0)
                    {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName))
                {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedFileName !=null && queuedFileName.length() > 0)
                    {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the active map under currentFileName when it changed since the last save. startSave
     * drops the call when currentFileName is empty or a save of that name is already pending.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the active map under the given name whether or not it changed.
     */
    private void saveCache(String file)
    {
        startSave(file, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for one file. The intent carries only the name, not the map, so the
     * map is registered first and findCache(file) returns it by the time the saver starts. A
     * request for the name already pending is dropped, so several calls before SAVED arrives start
     * one save.
     */
    private void startSave(String file, AudioCacheMap cacheMap)
    {
        if (file != null && file.length() > 0 && cacheMap != null &&
            !file.equals(pendingSaveName))
        {
            Intent saveIntent = new Intent(this,
                    AudioCacheSaver.class);
            registerCache(file, cacheMap);
            saveIntent.putExtra(EXTRA_FILENAME, file);
            pendingSaveName = file;
            // startForegroundService lets the saver start while the app is in the background on
            // Android O and later; on those versions the started service has to call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Handles results of AudioCacheLoader for two kinds of load: ordinary loads of the current
     * file, matched by name, and merge-and-delete loads started by mergeAndDelete, which carry the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                    false);
                    // Merge path: the loaded map takes over the entries of the active map and
                    // becomes active, then the file it came from is deleted and recorded as not
                    // found. A file equal to currentFileName is not merged into itself.
                    if (mergeAndDelete)
                    {
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFileName))
                        {
                            // The loaded map is looked up in the registry by its file name; when
                            // nothing is registered under it, the broadcast changes nothing.
                            AudioCacheMap firstCache = findCache(filename);
                            if (firstCache != null)
                            {
                                if (firstCache != null)
                                {
                                    // switch to newly loaded cache
                                    firstCache.deleteListener = deleteListener;
                                    firstCache.statusListener = internalStatusListener;
                                    // The old active map's entries are merged into the loaded one,
                                    // which becomes active and is registered under
                                    // currentFileName, so the combined data ends up under the
                                    // current name instead of the loaded file's name.
                                    if (firstCache != cacheMap && cacheMap != null)
                                        firstCache.merge(cacheMap);
                                    cacheMap = firstCache;
                                    registerCache(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where openFileOutput writes.
                                File cache = getFileStreamPath(filename);
                                final String fullPath = cache.getAbsolutePath();
                                if (cache.exists())
                                {
                                    // delete duplicate cache, the result is ignored
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleted(boolean success)
                                        {
                                        }
                                    }).execute(fullPath);
                                }
                                // The notfound_ flag stops mergeAndDelete from loading this name
                                // again, and removing the registry entry drops the map's old name
                                // now that it lives under currentFileName.
                                markNotFound(AudioCacheService.this, filename);
                                removeCache(filename);
                                // Counting the merge as a change makes the next saveIfChanged
                                // write the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // With merging on, a map registered under this name other than the active
                        // one first takes the active map's entries and then becomes active; if
                        // nothing is registered, switchCache creates an empty map and starts
                        // another load.
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled load is reported only for the pending name; the active map stays as
                // it was.
                if (filename != null && filename.equals(pendingLoadName))
                {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge-and-delete load, a missing file is recorded so mergeAndDelete skips
                // this name from then on; for an ordinary load it is reported as an error only
                // when it matches the pending name.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(pendingLoadName))
                {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors of merge-and-delete loads send no broadcast and do not set the notfound_
                // flag, so a later mergeAndDelete call for the same name tries again.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                false);
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(pendingLoadName))
                    {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for one file unless a load of that name is already pending. Whether
     * the result is applied is decided in AudioCacheLoaderReceiver by comparing with
     * currentFileName when LOADED arrives, not here.
     */
    final void startLoad(String file)
    {
        if (file != null && file.length() > 0 &&
                !file.equals(pendingLoadName))
        {
            Intent loaderIntent = new Intent(this,
                    AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, file);
            pendingLoadName = file;
            startService(loaderIntent);
            if (file.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Puts the map under the file name, or removes the entry when cache is null; a null or empty
     * name is ignored. ConcurrentHashMap rejects null keys and values, which these checks keep
     * out.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
            {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name and before the first registerCache call creates the
     * registry.
     */
    public static AudioCacheMap findCache(String filename)
    {
        return (filename != null && filename.length() > 0 &&
                cacheRegistry != null)
                ? cacheRegistry.get(filename)
                : null;
    }

    /**
     * Records in the service's private preferences that the named cache file was missing or
     * already merged, under the key "notfound_" plus the file name, which mergeAndDelete reads.
     * apply updates the in-memory preferences at once and writes to disk later, so an immediate
     * read sees the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a load of another cache file whose entries are to be merged into the active map and
     * whose file is then deleted, unless that name is flagged notfound_ or equals currentFileName.
     * The name must not be null, since its length is read first. The result arrives in
     * AudioCacheLoaderReceiver with MERGE_AND_DELETE set; this path leaves pendingLoadName
     * untouched, so it can run beside an ordinary load.
     */
    public final void mergeAndDelete(String firstCache)
    {
        if (firstCache.length() > 0)
        {
            boolean previouslyLoadedAndEmpty = false;
            if (firstCache.length() > 0)
            {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService",
                                MODE_PRIVATE);
                if (prefs != null)
                    previouslyLoadedAndEmpty =
                            prefs.getBoolean("notfound_" + firstCache, false);
            }
            if (!previouslyLoadedAndEmpty)
            {
                if (!firstCache.equals(currentFileName))
                {
                    Intent loaderIntent =
                            new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra(EXTRA_FILENAME,
                            firstCache);
                    loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE,
                            true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Makes the map registered for filename the active one and sets currentFileName. With no
     * registered map, a new empty map is registered under the name and a load is started to fill
     * it; with one, it receives this service's listeners and, when mergeAndDelete is set, the
     * entries of the map it replaces.
     */
    private void switchCache(String filename, boolean mergeAndDelete)
    {
        AudioCacheMap cache = findCache(filename);
        if (cache == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCache(filename, cacheMap);
            startLoad(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;
            if (mergeAndDelete && cacheMap != null && cache != cacheMap)
                cache.merge(cacheMap);
            cacheMap = cache;
        }
        currentFileName = filename;
    }

    /**
     * Switches the active map to another cache file; the argument must not be null. The same name
     * does nothing. With no current file yet, switchCache runs with merging on, so entries
     * gathered before a file was chosen are folded into a map already registered for the new name.
     * Otherwise the old map is registered and saved under its old name first and the switch merges
     * nothing; for example going from "a" to "b" saves the map as "a" and then activates the map
     * for "b".
     */
    public final void setCurrentFile(String currentFileName)
    {
        if (currentFileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (currentFileName.equals(this.currentFileName))
                    return;
                if (this.currentFileName == null || this.currentFileName.length() <= 0)
                {
                    switchCache(currentFileName, true);
                    return;
                }
                registerCache(this.currentFileName, cacheMap);
                saveCache(this.currentFileName);
            }
            switchCache(currentFileName, false);
        }
    }

    /**
     * Drops the registry entry for a name; an absent entry or registry is not an error.
     */
    private void removeCache(String file)
    {
        if (file != null && file.length() > 0 &&
                cacheRegistry != null)
            cacheRegistry.remove(file);
    }

    /**
     * Both times start at zero, so a fresh instance reports no change until the first status
     * change or load.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so repeated adds for one URL keep a single entry.
     */
    private void addQueued(String url)
    {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<>();
        queuedUrls.add(url);
    }

    /**
     * A null URL or an empty queue both give false.
     */
    final boolean isQueued(String url)
    {
        return queuedUrls != null && url != null &&
                queuedUrls.contains(url);
    }

    /**
     * Starts a download with no overwrite and no autoplay and returns download's result.
     */
    public final boolean downloadUrl(String url)
    {
        return download(url, false, false, null);
    }

    /**
     * One builder serves every download notification, so settings made for one update stay until
     * overwritten: download resets the text to empty, but the last progress values remain on the
     * builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already queued, already cached with its file present, or handed
     * to FileDownloader; returns false when there is no map, the URI is null or empty, or caching
     * is turned off. The service enters the foreground before these checks, and each exit that
     * starts no download undoes the increment at once.
     */
    public final boolean download(String fromUri, boolean forceDownload, boolean autoPlay,
                                  PendingIntent autoPlayIntent)
    {
        // A URL already queued counts as accepted without a second download or another increment.
        if (isQueued(fromUri))
            return true;
        Notification downloadNotification =
                getNotificationBuilder().setContentText("").build();
        // Every call that gets past the queued check adds one. The count falls on DOWNLOADED,
        // CANCELLED or ERROR for a tracked URL, or at once when no download is started, and the
        // foreground notification stays up until it reaches zero.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, downloadNotification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // forceDownload skips this cached-file shortcut and goes straight to a new download.
            if (!forceDownload && cacheMap.hasCachedFile(fromUri))
            {
                String toPath = cacheMap.getFilePath(fromUri);
                // check that the cached file still exists
                if (new File(toPath).exists())
                {
                    // The entry returns to READY, and listeners get ALREADY_IN_CACHE with the
                    // stored path instead of a download.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI,
                            fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH,
                            toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // With caching off nothing is downloaded; control falls through to undo the count and
            // return false.
            if (CacheSettings.isCacheEnabled())
            {
                // The entry is marked QUEUED and given a file name before the downloader starts,
                // so getFilePath below returns the target path built from that name.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists, the usual case, so its
                // result is not treated as a failure.
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, filename);
                Intent downloaderIntent =
                        new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI,
                        fromUri);
                downloaderIntent.putExtra(EXTRA_TO_PATH,
                        cacheMap.getFilePath(fromUri));
                downloaderIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.ACCEPT_HEADER",
                        "audio/*");
                downloaderIntent.putExtra(EXTRA_AUTOPLAY,
                        autoPlay);
                // FileDownloaderReceiver reads this extra from each downloader broadcast to decide
                // whether the result belongs to the active map or goes to AudioCacheUpdater for
                // another cache file.
                downloaderIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                downloaderIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoPlayIntent != null)
                    downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                            autoPlayIntent);
                downloaderIntent.putExtra(EXTRA_OVERWRITE,
                        false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloaderIntent);
                // Queued after startService; from here isQueued makes repeat calls for this URL
                // return early until a broadcast removes it.
                addQueued(fromUri);
                return true;
            }
        }
        if (--activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Asks FileDownloader to cancel a URL that the active map holds as QUEUED or DOWNLOADING; any
     * other state is left alone. The queue and count change only when the CANCELLED broadcast
     * comes back.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI,
                        fromUri);
                cancelIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete cached audio file related to URI from cache
     * @param fromUri URI of cached audio file (not the path)
     * @return <code>true</code> if file exists in cache
     */
    public final boolean deleteCached(String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                CacheSettings.isCacheEnabled())
        {
            if (cacheMap.hasCachedFile(fromUri))
            {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0)
                {
                    // A file that is present is deleted through FileDeleteTask and the entry is
                    // updated in its callback only on success; a file already gone just has its
                    // entry updated here.
                    if (new File(path).exists())
                    {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public final void onDeleted(boolean success)
                            {
                                if (success)
                                {
                                    // The entry stays in the map, with saved cleared and state
                                    // READY, instead of being removed.
                                    cacheMap.setSaved(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else
                                {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else
                    {
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                // true is returned whenever the map had a cached file for the URI, even when the
                // path was empty and nothing was changed.
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() while no map is active, for example after onDestroy.
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        return cacheMap != null ? cacheMap.getItem(fromUri)
            : CacheItem.empty();
    }

    public final boolean containsItem(String fromUri)
    {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    public final boolean hasCachedFile(String fromUri)
    {
        return cacheMap != null && cacheMap.hasCachedFile(fromUri);
    }

    /**
     * This and the following setters do nothing while cacheMap is null.
     */
    public final void setSaved(String fromUri, boolean saved)
    {
        if (cacheMap != null)
            cacheMap.setSaved(fromUri, saved);
    }

    public final void setProgress(String fromUri, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setState(String fromUri, CacheItem.CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setState(fromUri, state);
    }

    /**
     * Gives an empty string instead of null while no map is active.
     */
    public final String getFilePath(String fromUri)
    {
        return cacheMap != null
            ? cacheMap.getFilePath(fromUri)
            : "";
    }

    /**
     * Receivers are unregistered first, then the active map is saved if it changed and its
     * listeners are removed before the field is cleared. The save started here reports to a saver
     * receiver that is already gone, so its SAVED broadcast does not move lastSaveTime. The map
     * stays in the static registry under currentFileName, where a later instance can find it by
     * name.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null)
        {
            // Removing the listeners stops a map kept in the registry from calling back into this
            // destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Bound clients get a ServiceBinder built from this instance and call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent i)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Turns file deletions done inside AudioCacheMap into DELETED or ERROR broadcasts; attached to
     * each map that becomes active.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener()
            {
                @Override
                public final void onFileDeleted(String fromUri, String path, boolean deleteResult)
                {
                    if (deleteResult)
                        broadcastDeleted(fromUri, path);
                    else
                        broadcastError(fromUri, getString(
                                R.string.unable_to_delete_file,
                                path
                        ));
                }
            };

    /**
     * Declared after deleteListener because field initializers run in textual order; placed before
     * it, the map would get a null listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each state change of an item in the active map marks the map changed, sends STATUS_CHANGE
     * with the state's enum name and the file, then passes the change to statusListener if one is
     * set.
     */
    private MetadataLoader.StatusListener
            internalStatusListener = new MetadataLoader.StatusListener()
            {
                @Override
                public final void onStatusChanged(String filename, CacheItem.CacheState currentItem)
                {
                    lastChangeTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_STATUS_CHANGE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS,
                            currentItem.name());
                    broadcast.putExtra(EXTRA_FILE,
                            filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    if (statusListener != null)
                        statusListener.onStatusChanged(filename, currentItem);
                }
            };

    /**
     * Applies downloader broadcasts to the active map. A broadcast is handled when its cache file
     * name equals currentFileName or the map already holds the URI; other broadcasts are ignored,
     * except a DOWNLOADED for another cache file, which is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = filename != null && filename.equals(currentFileName);
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Queuing the URL here lets a download started before this instance
                        // existed be matched by isQueued on its later broadcasts.
                        addQueued(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay)
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null)
                            {
                                try
                                {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {

                                }
                            }
                        }
                        // The decision to lower the count is taken before the URL leaves the
                        // queue, because isQueued is false afterwards.
                        boolean trackDecrement = isCurrentFile || isQueued(fromUri);
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When this was the last tracked download, the map is saved if it changed
                        // and the foreground notification is removed.
                        if (trackDecrement && --activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // This also runs when the block above already updated the active map because
                    // it held the URI, so such a download is recorded in both places.
                    if (!isCurrentFile)
                    {
                        // the download belongs to another cache file, let the updater store it
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            path != null && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // The downloader's own extras are copied first so AUTOPLAY and
                            // AUTOPLAY_INTENT travel with the request; AudioCacheUpdaterReceiver
                            // reads those same extras on SAVED. The three extras after this name
                            // the cache file, key and path.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.KEY",
                                    fromUri);
                            updaterIntent.putExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PATH",
                                    path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PROGRESS_BYTES",
                                0);
                        long totalBytes = intent.getLongExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.TOTAL_BYTES",
                                0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null)
                        {
                            // Only the last path segment is shown: "/files/audio/track.mp3"
                            // becomes "track.mp3". A backslash is looked for only when there is no
                            // forward slash.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0)
                                slashPos = toPath.lastIndexOf('\\');
                            if (slashPos >= 0)
                                toPath = toPath.substring(slashPos + 1);
                        }
                        // The same notification id as the foreground notification is reused, so
                        // each update replaces it. totalBytes 0 with progressBytes 0 removes the
                        // bar.
                        Notification progress =
                                getNotificationBuilder().setContentText(toPath != null ? toPath : "")
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, progress);
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(fromUri))
                    {
                        // The state becomes CANCELLED for any handled URL, but the count falls
                        // only for a tracked one, matching the increment in download.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isQueued(fromUri))
                        {
                            if (queuedUrls != null)
                            {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(fromUri))
                    {
                        // A downloader error text is sent in EXTRA_FILE, the same extra that
                        // broadcastError() fills with an empty string when there is no text.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE,
                                    error);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        else
                            broadcastError();
                        if (isCurrentFile || isQueued(fromUri))
                        {
                            if (queuedUrls != null)
                            {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI,
                fromUri);
        broadcast.putExtra(EXTRA_TO_PATH,
                path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI,
                fromUri);
        broadcast.putExtra(EXTRA_TO_PATH,
                path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String file)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,
                file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String file)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,
                file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String file)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,
                file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI,
                fromUri);
        broadcast.putExtra(EXTRA_TO_PATH,
                toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, for failures not tied to one URI.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE,
                "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR for one URI, with the text in EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE,
     * unlike the downloader ERROR path, which puts its text in EXTRA_FILE.
     */
    final void broadcastError(String fromUri, String error)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE,
                error);
        broadcast.putExtra(EXTRA_FILE,
                fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Finishes downloads that FileDownloaderReceiver passed on to AudioCacheUpdater; the URL
     * arrives in the KEY extra. A tracked URL leaves the queue and lowers the count on SAVED,
     * CANCELLED or ERROR, and SAVED always sends DOWNLOADED, tracked or not.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String path = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                            false);
                    // The PendingIntent copied into the updater request is sent here once the
                    // other cache file is stored; a cancelled PendingIntent is skipped without
                    // error.
                    if (autoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {

                            }
                        }
                    }
                    if (isQueued(fromUri))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // As in FileDownloaderReceiver, the last tracked download ending saves
                            // a changed map before the foreground notification is removed.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(fromUri, path);
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isQueued(fromUri))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isQueued(fromUri))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand; any other action is ignored and only keeps the service
     * started.
     */
    public final static String ACTION_START =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.action.DELETE";
    /**
     * Extra keys shared by start intents, downloader and loader requests, and the broadcasts
     * below.
     */
    public final static String EXTRA_FROM_URI =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI";
    public final static String EXTRA_TO_PATH =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TO_PATH";
    public final static String EXTRA_FILENAME =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.FILENAME";
    public final static String EXTRA_OVERWRITE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE";
    public final static String EXTRA_FILE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.FILE";
    public final static String EXTRA_STATUS =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.STATUS";
    public final static String EXTRA_AUTOPLAY =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUTOPLAY_INTENT";
    /**
     * Marks a loader request and its result as a merge-and-delete load started by mergeAndDelete.
     */
    public final static String EXTRA_MERGE_AND_DELETE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.MERGE_AND_DELETE";
    /**
     * Boolean extra for SAVE_CACHE; when true the save happens only if the map changed since the
     * last successful save.
     */
    public final static String EXTRA_ONLY_IF_CHANGED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.extra.ONLY_IF_CHANGED";
    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager; each one carries
     * the DEFAULT category, so receivers register with it.
     */
    public final static String BROADCAST_DOWNLOADING =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_LOADED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_DOWNLOADED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent by download when a cached file for the URI already exists, with its path in
     * EXTRA_TO_PATH.
     */
    public final static String BROADCAST_ALREADY_IN_CACHE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_SAVED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_CANCELLED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_DELETED =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_ERROR =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.ERROR";
    /**
     * Sent on every item state change, with the state's enum name in EXTRA_STATUS and the file in
     * EXTRA_FILE.
     */
    public final static String BROADCAST_STATUS_CHANGE =
            "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.STATUS_CHANGE";
}
