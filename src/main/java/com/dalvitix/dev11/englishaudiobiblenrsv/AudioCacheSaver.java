/*
 * IntentService that saves an in-memory cache map to its file on a worker thread and reports the
 * outcome as a local broadcast. It runs as a foreground service with a plain notification on the
 * "audio_cache" channel from creation until it is destroyed. IntentService handles queued requests
 * one at a time, so two saves never write at once within this service.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the map registered under the file name (AudioCacheService.findCache)
 * and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 0x41435331;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR is the default, so both a file name with no registered map and a failed write end
        // as ERROR. Only a completed write switches the result to SAVED.
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
