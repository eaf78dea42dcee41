/*
 * Runs one Robolectric test per screen class. Each run builds the screen and saves a one-track
 * live playlist that points at a local HTTP server. It loads the playlist through that screen's
 * own playlist service, then opens the track-info dialog from the row's long-click menu several
 * times. The server's handler counts status-page requests in a shared counter, so the test can
 * check that the page was fetched exactly once over all openings. Host must be installed and the
 * cache registry cleared before the activity is built. Host.idle follows every step that posts
 * work to the main looper or to service workers.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Track info of a live stream whose server answers with a page that is not a SHOUTcast status page:
 * the screen remembers that stream and does not fetch its page again. Most screens show the track's
 * own title at once; 39500 and 39505 first report the failure in a toast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioStreamInfoTest {
    /**
     * Package prefix that is joined to a screen's short name to form activity, service and extra
     * names; the trailing dot is needed by every concatenation below.
     */
    private static final String P = "com.dalvitix.dev11.englishaudiobiblenrsv.";

    /**
     * Runs are labelled by the screen name; the second column is the string resource of the toast
     * expected on the first attempt, or 0 when the dialog should appear at once.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio39494", 0}, {"Audio39495", 0}, {"Audio39497", 0}, {"Audio39498", 0},
                {"Audio39499", 0}, {"Audio39500", R.string.error_getting_track_info}, {"Audio39501", 0},
                {"Audio39502", 0}, {"Audio39503", 0}, {"Audio39504", 0},
                {"Audio39505", R.string.error_getting_stream_data}, {"Audio39506", 0},
                {"Audio39507", 0}, {"Audio39547", 0}, {"Audio39548", 0}, {"Audio39549", 0}, {"Audio39551", 0}, {"Audio39552", 0},
                {"Audio39554", R.string.no_track_info}, {"Audio39555", 0}, {"Audio39556", 0},
        });
    }

    private final String screen;
    private final int failureToast;
    private Application app;
    private Activity activity;
    private HttpServer server;
    /**
     * Incremented on the server's own handler thread, hence atomic; read only after all openings
     * to prove a single fetch.
     */
    private final AtomicInteger statusPageRequests = new AtomicInteger();

    public AudioStreamInfoTest(String screen, int failureToast) {
        this.screen = screen;
        this.failureToast = failureToast;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed before the activity is built, so Host's service and media hooks are active
        // when the screen starts or binds services.
        Host.install();
        // Resets the static registry to null, so each screen starts without a registry from an
        // earlier run.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with a complete 200 page whose body has no status fields; the content length is
        // the exact byte count.
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            byte[] page = "<html><body>Stream is being set up</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
        });
        server.start();
        // asSubclass throws ClassCastException at once if a parameter names a class that is not an
        // Activity; setup() drives the activity through to resumed.
        activity = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class)).setup().get();
        Host.idle();
        // substring(5) drops "Audio", so "Audio39494" gives the suffix "39494"; the single track
        // is titled Live, typed LIVE_STREAM and points at /stream on the local server's port.
        Playlist live = new Playlist.PlaylistExpander(screen + "/playlist_342287_214224_" + screen.substring(5), "Live")
                .expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                        new String[] {"Live"}, new String[] {"On air"}, new String[] {"LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(live).save(app, screen + "_playlist.json");
        // The class name is set explicitly because each screen has its own PlaylistManager
        // service; the action carries the screen prefix, while the extra keys use only the package
        // prefix.
        app.startService(new Intent(P + screen + ".PlaylistManager.action.LOAD").setClassName(app, P + screen + "_PlaylistManager")
                .putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        // Runs the posted onStartCommand and any worker, so the playlist is loaded before the test
        // starts clicking.
        Host.idle();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next run binds a fresh port.
        server.stop(0);
    }

    /**
     * Screens with a failure toast return no dialog on the first attempt and must show it on the
     * second. Every screen then shows the track's own title with the SHOUTcast line hidden. A
     * further opening must reuse the remembered result, so the counter stays at 1.
     */
    @Test
    public void invalidStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        Dialog info = trackInfo();
        if (failureToast != 0) {
            assertNull(info);
            assertEquals(app.getString(failureToast), ShadowToast.getTextOfLatestToast());
            info = trackInfo();
        }
        assertNotNull(info);
        assertEquals("Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        // If the page were requested again here, the counter would read 2.
        assertNotNull(trackInfo());
        assertEquals(1, statusPageRequests.get());
    }

    /** Picks "Track info" for the live track; the dialog that shows, or null after a toast. */
    private Dialog trackInfo() throws Exception {
        // Both shadows are cleared first, so the latest dialog and toast reflect only this call
        // and a toast from an earlier attempt cannot end the wait.
        ShadowDialog.reset();
        ShadowToast.reset();
        row(activity.findViewById(R.id.recycler)).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        // Matches the entry by its text, so the test does not depend on its position in the menu.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Polls up to 500 times with 20 ms sleeps (about 10 s plus idling), because the local
        // server answers outside the looper's control.
        for (int i = 0; i < 500; i++) {
            Host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text check tells the track-info dialog apart from the context menu, which
            // is also the latest dialog until the info appears.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                return null;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("neither track info nor a toast");
    }

    /**
     * Depth-first search for the row_title TextView showing Live, then a walk up to its first
     * ancestor with a click listener; returns null when no such title exists.
     */
    private static View row(View view) {
        if (view.getId() == R.id.row_title && "Live".equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = row(((ViewGroup) view).getChildAt(i));
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
