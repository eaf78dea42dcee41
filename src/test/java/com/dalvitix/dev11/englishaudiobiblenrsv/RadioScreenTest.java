/*
 * setUp starts the local server first, so the stream URL is known before the playlist is built. It
 * starts AudioService before the screen, so the service already holds the playlist when the screen
 * binds to it. Tests then click tracks or menu items on the screen. They call waitFor until the
 * player or the track-info dialog reaches the expected state, and then read text and visibility
 * from the screen's views. statusPage and statusRequests let a test change the status page the
 * server returns and count how often it is fetched.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio59259 with a local server on 127.0.0.1 standing for the stream server: /stream sends audio
 * bytes that never form a file of known length (a live stream), /7.html is the SHOUTcast status
 * page.
 * <p>
 * The screen's track array names http://localhost:8000/stream, and no setting moves it. So the
 * test hands AudioService a playlist with the same id whose one live stream is this server's
 * /stream (built with the app's own PlaylistExpander); the screen, on binding, takes the service's
 * copy of its playlist, as it does whenever the player already holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private static final String P = "com.dalvitix.dev11.englishaudiobiblenrsv.";
    private static final String ID = "Radio59259/radio_playlist_342287_214224_59259";
    /**
     * The assertions read 3 and 5 as the listener figures and 128 as the bitrate. Everything after
     * the sixth comma, the comma in the title included, is read as the song title.
     */
    private static final String GOOD_PAGE =
            "<html><body>3,1,9,100,5,128,Morning Hymn, Part 2</body></html>";

    private HttpServer server;
    private String streamUrl;
    /**
     * volatile because a server thread reads it while the test thread may have replaced it.
     */
    private volatile String statusPage = GOOD_PAGE;
    /**
     * An AtomicInteger because the count is raised on the server's threads and read on the test
     * thread.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private Application app;
    private AudioService service;
    private Radio59259 screen;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", exchange -> {
            byte[] audio = new byte[8192];
            for (int i = 0; i < audio.length; i++) {
                // Filler bytes, i * 7 cut down to a byte.
                audio[i] = (byte) (i * 7);
            }
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        app = RuntimeEnvironment.getApplication();
        // Host.install() runs before any service is started.
        Host.install();
        app.startService(new Intent(P + "audio.action.START", null, app, AudioService.class));
        Host.idle();
        service = Host.service(AudioService.class);
        // The playlist holds one LIVE_STREAM track whose URL is the local /stream.
        service.setPlaylist(new Playlist.PlaylistExpander(ID, "Radio")
                .expand(new String[]{streamUrl}, new String[]{"Live radio"},
                        new String[]{"Live stream"}, new String[]{"LIVE_STREAM"})
                .build());
        screen = Robolectric.buildActivity(Radio59259.class).setup().get();
        // Idling after the screen is set up lets it bind to the service and take the service's
        // playlist.
        Host.idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the main looper (and with it the player) until the condition holds, up to 5 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms for the server threads and moves the main looper's clock on by
        // 20 ms, up to 250 rounds, or about 5 s.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The final check fails the test if the condition never held within that time.
        assertTrue(condition.getAsBoolean());
    }

    private String nowPlaying() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** Track info of the live stream from its context menu (group 6, item = list position). */
    private Dialog trackInfo() throws InterruptedException {
        // The item id 0 is the list position of the only track.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // The dialog has to be showing and have its title view before it is returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamPlaysWithoutDurationAndShowsTheSongOnAir() throws Exception {
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter().getItemCount());
        screen.onTrackClick(0);
        Host.idle();
        waitFor(() -> service.isPlaying());

        assertTrue(service.isStreaming());
        // A live stream reports -1 for both duration and position.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getPosition());
        // Seeking on a live stream doesn't move the time shown; it still reads 0:00 below.
        service.seekTo(5000);
        // The song title comes from the status page and is shown as the track now playing.
        waitFor(() -> "Morning Hymn, Part 2".equals(nowPlaying()));
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void stopThenPlayStartsTheStreamAgain() throws Exception {
        screen.onTrackClick(0);
        Host.idle();
        waitFor(() -> service.isPlaying());

        screen.findViewById(R.id.stop).performClick();
        Host.idle();
        assertTrue(service.isStopped());
        // After stop the title is empty and the pause button is hidden.
        assertEquals("", nowPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.play).performClick();
        Host.idle();
        waitFor(() -> service.isPlaying());
        waitFor(() -> "Morning Hymn, Part 2".equals(nowPlaying()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void streamThatCannotBeReachedEndsInTheErrorTheScreenShows() throws Exception {
        // With the server stopped before the click, the stream can't be opened. The screen shows
        // the unable-to-play string filled in with the track title.
        server.stop(0);

        screen.onTrackClick(0);
        Host.idle();
        waitFor(() -> app.getString(R.string.audio_error_unable_to_play, "Live radio").equals(nowPlaying()));
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoShowsSongListenersAndBitrateFromTheStatusPage() throws Exception {
        Dialog dialog = trackInfo();

        // The title view shows the track title, a blank line, then the song from the status page.
        assertEquals("Live radio" + System.lineSeparator() + System.lineSeparator() + "Morning Hymn, Part 2",
                text(dialog, R.id.title_text));
        String stream = text(dialog, R.id.shoutcast_text);
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_current_listeners, 3, 5)));
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void badStatusPageIsKeptAsTheLastBadPageAndNotAskedForAgain() throws Exception {
        // A page without the comma-separated fields counts as a bad status page.
        statusPage = "<html><body>Stream is being set up</body></html>";

        Dialog dialog = trackInfo();
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // lastBadHtml holds the stream URL, not the page text.
        assertEquals(streamUrl, screen.lastBadHtml);
        assertEquals(1, statusRequests.get());

        dialog.dismiss();
        dialog = trackInfo();
        assertEquals("Live radio", text(dialog, R.id.title_text));
        // Asking for track info again sends no second request, because the URL is remembered as
        // bad.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void statusServerDownShowsNoStreamInfoAndIsNotRemembered() throws Exception {
        // The stream info is hidden, and lastBadHtml stays null, so a server that is down isn't
        // marked as bad.
        server.stop(0);

        Dialog dialog = trackInfo();
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void trackInfoOfAFileOrAssetTrackTakesDownTheProgressDialog() throws Exception {
        service.setPlaylist(new Playlist.PlaylistExpander(ID, "Radio")
                .expand(new String[]{streamUrl, "show.wav"}, new String[]{"Recorded show", "Bundled show"},
                        new String[]{"", ""}, new String[]{"REMOTE_FILE", "ASSET"})
                .build());
        // A new screen is built so that it takes the service's new two-track playlist.
        screen = Robolectric.buildActivity(Radio59259.class).setup().get();
        Host.idle();
        for (int track = 0; track < 2; track++) {
            RoboMenuItem item = new RoboMenuItem(track);
            item.setGroupId(6);
            screen.onContextItemSelected(item);
            String title = track == 0 ? "Recorded show" : "Bundled show";
            // Robolectric prepares a managed dialog only when it creates it, so the title is read
            // from the screen.
            waitFor(() -> title.equals(screen.trackInfoTitle) && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            // Dialog 3 is no longer held by the screen, and gettingTrackInfoItem is cleared, once
            // the info dialog is showing.
            assertNull(shadowOf(screen).getDialogById(3));
            assertNull(screen.gettingTrackInfoItem);
            // Dismissing the dialog lets the next round wait for a new one to show.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
