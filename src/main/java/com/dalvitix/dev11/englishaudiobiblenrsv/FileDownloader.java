/*
 * Downloads one URL per queued request on the IntentService worker thread and reports each stage
 * to in-process listeners through LocalBroadcastManager. Start intents carry the source URL, a
 * target path or directory, an optional Accept header, rejected MIME types, an overwrite flag and
 * a timestamp. onHandleIntent records the URL and timestamp, then downloadFile picks the target
 * file, holds a Wi-Fi lock, opens the connection and streams into the file through DownloadUtils.
 * A DownloadProgress listener turns byte counts into progress broadcasts and holds a per-download
 * cancel flag. Cancel intents are handled at once on the main thread in onStartCommand, where they
 * are matched against the recorded URL and timestamp before the shared flags are set.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Cancel requests are recognised in onStartCommand, ahead of the IntentService queue, so they
     * can reach a download already running on the worker thread.
     */
    private static final String ACTION_CANCEL = "com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.action.CANCEL";

    /**
     * Each outgoing broadcast starts from the request intent's extras and then sets its own fields
     * over them, so receivers get back whatever keys they sent.
     */
    private static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.CANCELLED";

    private static final String EXTRA_FROM_URI = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev11.englishaudiobiblenrsv.extra.ERROR_MESSAGE";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand, hence volatile;
     * fromUri and timestamp identify the download that a cancel must match.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener for the current download, replaced for each request; its own cancelled flag is set
     * alongside the service's flag on cancel or teardown.
     */
    DownloadProgress downloadTask;

    /**
     * Broadcasts sent through this manager stay within the app's own process.
     */
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Teardown, for instance after stopSelf on a cancel, also flags the running download so
        // onProgress starts returning true.
        cancelled = true;
        if (downloadTask != null)
        {
            downloadTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null)
            {
                if(action.equals(ACTION_CANCEL))
                {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero timestamp on either side disables the age check; otherwise the cancel
                    // must not be older than the running request. Example: running request stamped
                    // 1000, a cancel stamped 900 is ignored, one stamped 1000 or 1500 proceeds.
                    boolean timestampCheck = (timestamp == 0) || (this.timestamp == 0) ||
                            (timestamp >= this.timestamp);
                    if (fromUri == null)
                    {
                        // A cancel without a URL stops whatever is running, whatever its
                        // timestamp.
                        timestampCheck = true;
                    }
                    else if (fromUri.length() <= 0 || !fromUri.equals(this.fromUri) || !timestampCheck)
                    {
                        // An empty URL, or one that differs from the running download, leaves that
                        // download alone.
                        timestampCheck = false;
                    }

                    if (timestampCheck)
                    {
                        cancelled = true;
                        if (downloadTask != null)
                        {
                            downloadTask.cancelled = true;
                        }
                        // Reports the URL of the running download rather than the one in the
                        // cancel intent, which may be null.
                        sendCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is still queued; onHandleIntent discards it when it reaches the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        File downloadedFile = null;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra defaults to true, so an existing file is replaced unless the
        // caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null)
        {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else
        {
            downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel takes priority over a finished result; a null file here means downloadFile
            // already sent an error broadcast.
            if (cancelled)
            {
                sendCancelled(fromUri, intent);
            }
            else if (downloadedFile != null)
            {
                // When overwrite is false and the file already exists, downloadFile skips the
                // network and this still reports the existing path as downloaded.
                sendDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent)
    {
        File downloadedFile = null;
        WifiManager.WifiLock wifiLock = null;

        if (fromUri != null && toPath != null)
        {
            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL by URLUtil.
            if (toFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                {
                    // Thrown outside the try block, so it is not turned into an error broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // Kept as the result even when no transfer happens, so an already existing file counts
            // as success.
            downloadedFile = toFile;

            if (overwrite || !toFile.exists())
            {
                try
                {
                    WifiManager wifiManager = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null)
                    {
                        // Not reference counted, so the single release in finally frees it however
                        // many times acquire ran.
                        wifiLock.setReferenceCounted(false);
                        try
                        {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException ex)
                        {
                            // A failure to take the lock is logged and the download continues
                            // without it.
                            ex.printStackTrace();
                        }
                    }

                    String toUri = toFile.getAbsolutePath();
                    // Announced before the connection opens, so receivers may see DOWNLOADING
                    // followed by ERROR.
                    sendDownloading(fromUri, toUri, requestIntent);
                    // The request intent is copied so that progress broadcasts carry its extras.
                    downloadTask = new DownloadProgress(fromUri, new Intent(requestIntent));
                    if (fromUri == null)
                    {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null)
                    {
                        // A rejected Content-Type is raised as FileNotFoundException so it reaches
                        // the IOException handler and becomes an error broadcast with that
                        // message.
                        if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                        {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadUtils.downloadToFile(connection, toFile, downloadTask);
                    }
                }
                catch (IOException e)
                {
                    // Clearing the result keeps onHandleIntent from also sending DOWNLOADED.
                    downloadedFile = null;
                    e.printStackTrace();
                    sendError(fromUri, e.getMessage(), requestIntent);
                }
                finally
                {
                    // Runs on every exit from the try, errors included; isHeld covers the case
                    // where acquire threw.
                    if (wifiLock != null && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
        }

        return downloadedFile;
    }

    private void sendDownloading(String fromUri, String toUri, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toUri, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent requestIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
        {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges DownloadUtils callbacks to progress broadcasts for one request and hands back its
     * cancel flag through onProgress's return value.
     */
    private final class DownloadProgress implements DownloadUtils.ProgressListener
    {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        DownloadProgress(String fromUri, Intent requestIntent)
        {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize()
        {
            double byteCountS;

            // Buffer is 5% of the expected total with a 2 MiB floor: 100,000,000 bytes gives
            // 5,000,000; 10,000,000 gives 500,000, raised to 2,097,152; before setTotalBytes runs,
            // totalBytes is 0, so the floor applies.
            byteCountS = (double)(totalBytes) * 0.05;
            byteCountS = Math.max((int)byteCountS, 2 * 1024 * 1024);

            return (int)byteCountS;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // After a cancel, progress broadcasts stop but the flag is still returned to the
            // caller.
            if (!cancelled)
            {
                sendProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }
}
