/*
 * Each test gives one task a single input, waits for its background work, then runs the main
 * looper so that the callback fires, and checks what the callback received. Two callback objects
 * store their results in tags or streamInfo and both raise calls, so run() can require exactly one
 * callback per test. Remote tests start a new HttpServer through serve(), and tearDown stops it
 * only if one was started.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info tasks on their own: file tags read through MediaMetadataRetriever (Robolectric's
 * shadow stands for the media files) and the status-page rules the screen tests do not reach. A
 * local server on 127.0.0.1 stands for the stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private TrackMetadata tags;
    private StreamMetadata streamInfo;
    /**
     * Shared by both callbacks. Each test gets a fresh instance that starts this count at 0, so
     * run() expects exactly 1.
     */
    private int calls;

    /**
     * Receives file tags from AssetInfoTask and FileMetadataTask when those tasks are built with a
     * MetadataCallback.
     */
    private final MetadataCallback tagCallback = new MetadataCallback() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            tags = metadata;
            calls++;
        }
    };

    /**
     * Receives stream status from MetadataFetchTask, and from FileMetadataTask when that task is
     * built with a Listener.
     */
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(StreamMetadata metadata) {
            streamInfo = metadata;
            calls++;
        }
    };

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private void run(TrackInfoTask task, Object param) throws Exception {
        // get() blocks for up to 10 s until the background part finishes, throwing
        // TimeoutException otherwise. The callback is only reached once the main looper is idled,
        // so the idle must come before calls is checked.
        task.execute(param);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Requiring exactly one call catches a task that calls back twice or never.
        assertEquals(1, calls);
    }

    private String serve(final int code, final String page) throws Exception {
        // The returned URL ends in /live, and this server answers that path with audio bytes, so a
        // task only gets the page by asking for /7.html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Like a SHOUTcast server: anything that is not a browser gets the audio stream.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The page is sent only when the path is /7.html and the User-Agent starts with
            // "Mozilla". Every other request gets the placeholder audio body, sent with the same
            // status code.
            byte[] body = (agent != null && agent.startsWith("Mozilla") && "/7.html".equals(exchange.getRequestURI().getPath())
                    ? page : "ICY audio bytes").getBytes(StandardCharsets.UTF_8);
            // The test's status code goes out even with the page body, so a 404 can carry a
            // well-formed page.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio39468/playlist_342287_214224_39468/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Genesis 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Genesis");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1989");

        run(new AssetInfoTask(tagCallback), afd);

        assertEquals("Genesis 1", tags.title);
        assertEquals("Reader", tags.artist);
        assertEquals("Genesis", tags.album);
        assertEquals("1989", tags.year);
    }

    @Test
    public void remoteFileIsReadByUrl() throws Exception {
        String url = "http://127.0.0.1/audio/psalm23.mp3";
        // The key is the URL with an empty header map, so the lookup matches only if the task sets
        // its source the same way.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Psalm 23");

        run(new FileMetadataTask(tagCallback), url);

        assertEquals("Psalm 23", tags.title);
        // A key with no metadata added reads as null.
        assertNull(tags.artist);
    }

    @Test
    public void unreadableFileGivesTagsThatAreAllNull() throws Exception {
        String path = "/sdcard/missing.mp3";
        // addException makes setting that path as the source throw. The task still calls back,
        // with a non-null TrackMetadata whose fields are all null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("no file"));

        run(new FileMetadataTask(tagCallback), path);

        assertNotNull(tags);
        assertNull(tags.title);
        assertNull(tags.artist);
        assertNull(tags.album);
        assertNull(tags.year);
    }

    @Test
    public void fileReadForAStreamListenerGivesEmptyNotNull() throws Exception {
        String path = "/sdcard/track.mp3";
        // Even though a title is set, a Listener receives the very instance StreamMetadata.empty()
        // returns (assertSame), not the file's tags.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track");

        run(new FileMetadataTask(listener), path);

        assertSame(StreamMetadata.empty(), streamInfo);
    }

    @Test
    public void statusPageIsAskedForAsABrowser() throws Exception {
        // The first field becomes currentListeners (4), the sixth becomes bitrate (64) and the
        // seventh becomes the song title; only these three are checked.
        String stream = serve(200, "<html><body>4,1,10,50,3,64,Song</body></html>");

        // Passing shows the task asked for /7.html with a Mozilla User-Agent, since any other
        // request gets the audio body.
        run(new MetadataFetchTask(listener), stream);

        assertEquals("Song", streamInfo.getSongTitle());
        assertEquals(4, streamInfo.currentListeners);
        assertEquals(64, streamInfo.bitrate);
    }

    @Test
    public void httpErrorForTheStatusPageIsAnInvalidPage() throws Exception {
        // The body has the 7.html form; the answer is still an error page.
        String stream = serve(404, "<html><body>4,1,10,50,3,64,Song</body></html>");

        // A 404 status gives the listener null even though the body parses, unlike the empty
        // instance that a file read gives.
        run(new MetadataFetchTask(listener), stream);

        assertNull(streamInfo);
    }
}
