/*
 * IntentService that marks one downloaded track as kept in a named cache file and writes that
 * file. It then sends a local broadcast whose action ends in SAVED or ERROR and that carries the
 * request's extras. A map already registered with AudioCacheService is updated in place, so the
 * in-memory copy sees the change; otherwise the file is read, or an empty map is used. Like
 * AudioCacheSaver, it stays in the foreground while it exists.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download (KEY = URI, PATH = file) in a cache file that
 * is not the current one, saves that file and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.KEY";
    private static final String EXTRA_PATH = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PATH";
    private static final int NOTIFICATION_ID = 0x41435532;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An intent with any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A cache file that does not exist yet starts as an empty map, so the first
                    // download creates it. A malformed file is not replaced and the request ends
                    // as ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is stored, so a PATH of ".../audio_cache/abc_ch1.mp3" stores
            // "abc_ch1.mp3", which getFilePath later joins to the cache directory.
            map.setFileName(key, new File(path).getName());
            map.setSaved(key, true);
            // setState notifies the map's statusListener, if one is set, before the file is
            // written.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get KEY, PATH and the cache file name
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
