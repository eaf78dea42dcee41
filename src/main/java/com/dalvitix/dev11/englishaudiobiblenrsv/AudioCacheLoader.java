/*
 * Background IntentService that loads one saved cache file into memory so it can be looked up
 * through AudioCacheService, then sends a local broadcast whose action ends with the outcome. The
 * map is registered only when reading succeeds. A missing file and an unreadable or malformed one
 * are told apart by the action suffix.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers the map with AudioCacheService under the file name, then reports
 * LOADED, FILE_NOT_FOUND or ERROR, echoing the file name and the merge flag.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try
        {
            // read throws FileNotFoundException for a missing file. It is caught before the wider
            // IOException so it gets its own result, while bad JSON or an unknown state arrives as
            // IOException and ends as ERROR.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge flag defaults to false and is sent back unchanged.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
