/*
 * setUp gives each test a loopback HTTP server on a free port, a receiver that keeps every cache
 * and downloader broadcast in arrival order, and a freshly bound cache service with the static
 * registry cleared. The server's three paths send the same 3000 bytes as audio, as an HTML page or
 * with a 404 status. Tests drive the service through setCurrentFile, download, deleteCached or
 * mergeAndDelete, use await to run the app until the broadcast that ends each step, then check
 * states, files and broadcasts.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads for offline use as the screens start them: AudioCacheService.download, FileDownloader
 * fetching from a local HTTP server on 127.0.0.1, its broadcasts back to the cache service, and the
 * cache file written by AudioCacheSaver / AudioCacheUpdater. The cache service is bound as a screen binds
 * it; the services it starts are run by the test host (Host) as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the cache service's broadcast actions; the filter and await append the action name
     * to it.
     */
    private static final String ACS = "com.dalvitix.dev11.englishaudiobiblenrsv.AudioCache.broadcast.";
    /**
     * 3000 zero bytes sent as every response body; tests compare the stored file's length with it.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * How many broadcasts earlier waits have consumed; awaitAction only looks past it, so a second
     * await("ERROR") or await("SAVED") cannot match a broadcast an earlier wait already returned
     * on.
     */
    private int seen;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, and base reads the chosen one after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", respond(200, "audio/mpeg"));
        // Same bytes as the track but typed as HTML, which the downloader must refuse.
        server.createContext("/page.mp3", respond(200, "text/html; charset=utf-8"));
        // A 404 that still carries a body.
        server.createContext("/missing.mp3", respond(404, "text/plain"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "SAVED", "CANCELLED", "ERROR"})
            filter.addAction(ACS + name);
        // The downloader's own error action, needed by the test that starts FileDownloader
        // directly and by the cancel test.
        filter.addAction("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.ERROR");
        // An IntentFilter matches only when it lists every category of the intent, so this admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // The registry of loaded cache maps is static; each test starts without one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // BIND_AUTO_CREATE creates the service; the connection reports later, so the host is idled
        // before cache is checked.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The test keeps its own strong reference in cache, taken from the ServiceBinder's
                // weak one.
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
        assertNotNull(cache);
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server at once and frees its port.
        server.stop(0);
    }

    private static HttpHandler respond(final int status, final String type)
    {
        return new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.getResponseHeaders().set("Content-Type", type);
                // A fixed length of 3000 is declared for every status, so the HTML and 404
                // responses send the full body as well.
                exchange.sendResponseHeaders(status, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO);
                out.close();
            }
        };
    }

    /** True when a FileDownloader was started since the last call. */
    private boolean downloaderStarted()
    {
        boolean started = false;
        Intent intent;
        // getNextStartedService removes each start it returns, so a call reports only starts since
        // the previous one; cachedFileIsNotDownloadedAgain calls it once just to clear the queue.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            started |= intent.getComponent() != null
                    && FileDownloader.class.getName().equals(intent.getComponent().getClassName());
        return started;
    }

    private boolean received(String action)
    {
        // Unlike await, this searches every broadcast since setUp and ignores seen.
        for (Intent intent : broadcasts)
            if ((ACS + action).equals(intent.getAction()))
                return true;
        return false;
    }

    /**
     * Runs the app until the cache service sends the action (counting only broadcasts after the last
     * wait): a service's worker may still be busy when the host first reports idle.
     */
    private void await(String action) throws InterruptedException
    {
        awaitAction(ACS + action);
    }

    private void awaitAction(String action) throws InterruptedException
    {
        // Up to 250 rounds with a 20 ms sleep, about five seconds plus idle time, before the test
        // fails with "no " and the action.
        for (int i = 0; i < 250; ++i)
        {
            Host.idle();
            for (int j = seen; j < broadcasts.size(); ++j)
                if (action.equals(broadcasts.get(j).getAction()))
                {
                    // Everything received so far is marked consumed, not only up to the match:
                    // with ERROR, DOWNLOADING, SAVED and seen 1, await("SAVED") matches index 2
                    // and sets seen to 3, so a broadcast arriving in the same batch after the
                    // match is skipped by the next wait.
                    seen = broadcasts.size();
                    return;
                }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action);
    }

    /** The screen's first call: a cache file that does not exist yet (the load reports an error). */
    private void openCacheFile(String name) throws InterruptedException
    {
        cache.setCurrentFile(name);
        // Consuming this ERROR keeps later waits for ERROR from matching the missing-file report.
        await("ERROR");
    }

    /** A download that ends (in any way) with the cache file saved. */
    private void downloadToCache(String url) throws InterruptedException
    {
        openCacheFile("Test_cache.dat");
        assertTrue(cache.download(url, false, false, null));
        await("SAVED");
    }

    @Test
    public void downloadIsStoredAndTheCacheFileSaved() throws Exception
    {
        String url = base + "/track.mp3";
        downloadToCache(url);

        // The entry is checked in memory, on disk by the stored file's length, through the two
        // broadcasts, and by reading Test_cache.dat back, which shows it was persisted.
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(AUDIO.length, new File(cache.getFilePath(url)).length());
        assertTrue(received("DOWNLOADED"));
        assertTrue(received("SAVED"));
        AudioCacheMap saved = AudioCacheMap.read(app, "Test_cache.dat");
        assertTrue(saved.hasCachedFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
    }

    @Test
    public void filePathOfACacheFileNameIsInTheCacheFolder() throws InterruptedException
    {
        String url = base + "/track.mp3";
        downloadToCache(url);
        // The screens' cache sync asks with the item's file name, not its URI.
        assertTrue(new File(cache.getFilePath(cache.getCacheItem(url).fileName)).exists());
    }

    @Test
    public void cachedFileIsNotDownloadedAgain() throws InterruptedException
    {
        String url = base + "/track.mp3";
        downloadToCache(url);
        // Clears the starts made by the first download so the assertion below sees only new ones.
        downloaderStarted();
        assertTrue(cache.download(url, false, false, null));
        await("ALREADY_IN_CACHE");
        assertFalse(downloaderStarted());
        // A request for an already cached URL leaves the item READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void htmlInsteadOfAudioIsAnError() throws InterruptedException
    {
        String url = base + "/page.mp3";
        downloadToCache(url);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(cache.hasCachedFile(url));
        // The cache service passes the downloader's message on in its FILE extra.
        boolean reported = false;
        // Any ERROR broadcast carrying the downloader's content-type message counts.
        for (Intent intent : broadcasts)
            reported |= (ACS + "ERROR").equals(intent.getAction())
                    && "Unacceptable content-type.".equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(reported);
    }

    @Test
    public void httpErrorStatusIsAnError() throws InterruptedException
    {
        String url = base + "/missing.mp3";
        downloadToCache(url);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        // No file exists at the URL's cache path after the refused download.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void downloaderWithoutTargetReportsInvalidParameters() throws InterruptedException
    {
        // Only the source URI is given, no target, so the downloader rejects the request with its
        // own ERROR broadcast instead of the cache service's.
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/track.mp3");
        app.startService(request);
        awaitAction("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.ERROR");
        // The last broadcast is taken as the error, and the next assertion confirms its action.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void deleteOfAnUnknownTrackReturnsFalse() throws InterruptedException
    {
        openCacheFile("Test_cache.dat");
        // A cache file is loaded but holds no entry for this URL.
        assertFalse(cache.deleteCached(base + "/track.mp3"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsStoredByTheUpdater() throws Exception
    {
        String url = base + "/track.mp3";
        openCacheFile("A_cache.dat");
        cache.download(url, false, false, null);
        // The screen switches to another playlist while the download runs.
        cache.setCurrentFile("B_cache.dat");
        await("DOWNLOADED");

        // The finished download is written into A_cache.dat, the file current when it started,
        // while the service's map, now for B_cache.dat, does not get the entry.
        assertTrue(AudioCacheMap.read(app, "A_cache.dat").hasCachedFile(url));
        assertFalse(cache.containsItem(url));
    }

    @Test
    public void mergeAndDeleteTakesInTheOldSharedCache() throws Exception
    {
        String url = base + "/track.mp3";
        // An old shared cache with one downloaded, saved entry is written under audio_cache.dat
        // before the test cache is opened and the old one merged into it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(url, "old.mp3");
        old.setSaved(url, true);
        old.setState(url, CacheItem.CacheState.DOWNLOADED);
        old.write(app, "audio_cache.dat");

        openCacheFile("Test_cache.dat");
        cache.mergeAndDelete("audio_cache.dat");
        // LOADED ends the merge step, after which the old entry must be in the current map.
        await("LOADED");

        assertTrue(cache.hasCachedFile(url));
        // The old file may still exist when LOADED arrives, so its removal is polled for up to 100
        // rounds of 20 ms.
        for (int i = 0; i < 100 && app.getFileStreamPath("audio_cache.dat").exists(); ++i)
            Thread.sleep(20);
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void unreadableCacheFileIsReportedAsAnError() throws Exception
    {
        // Bytes that are not a cache map make the load fail.
        OutputStream out = app.openFileOutput("Test_cache.dat", Context.MODE_PRIVATE);
        out.write("not a cache".getBytes("UTF-8"));
        out.close();
        cache.setCurrentFile("Test_cache.dat");
        await("ERROR");
        // A failed read reports ERROR and never LOADED.
        assertFalse(received("LOADED"));
    }

    @Test
    public void downloadIntentIsHandledWithoutBinding() throws InterruptedException
    {
        String url = base + "/track.mp3";
        openCacheFile("Test_cache.dat");
        // The download is requested by intent with startService, as another component would, and
        // still ends with the entry DOWNLOADED and the cache file saved.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        await("SAVED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
    }

    @Test
    public void downloadThatStartsNoDownloaderTakesDownTheNotification() throws InterruptedException
    {
        String url = base + "/track.mp3";
        downloadToCache(url);
        assertTrue(cache.download(url, false, false, null));
        // A cached URL starts no downloader and an empty URL is refused with false; in both cases
        // the service's foreground notification is stopped.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.download("", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelIntentsNeitherCrashNorReportAnError()
    {
        String downloader = "com.dalvitix.dev11.englishaudiobiblenrsv.FileDownloader.";
        // Without a URI the cancel stops whatever runs; here nothing does.
        app.startService(new Intent(downloader + "action.CANCEL", null, app, FileDownloader.class));
        Host.idle();
        // A cancel for a download that is not running is ignored.
        app.startService(new Intent(downloader + "action.CANCEL", null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/track.mp3"));
        Host.idle();
        // Neither cancel may produce the downloader's ERROR broadcast.
        for (Intent intent : broadcasts)
            assertFalse((downloader + "broadcast.ERROR").equals(intent.getAction()));
    }
}
