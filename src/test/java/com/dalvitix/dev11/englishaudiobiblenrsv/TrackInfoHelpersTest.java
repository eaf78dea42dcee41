/*
 * Parameterized Robolectric tests that run the same track-info scenarios against five player
 * screens. Each run is given a screen name and the field where that screen remembers a stream
 * whose status page it could not use. setUp starts a local HTTP server that serves /7.html and
 * then builds the screen. Each test saves a one-track playlist, asks the screen's playlist manager
 * service to load it, long-presses the track row and picks Track info from the context menu. The
 * dialog that opens is then checked for its title text, the listener-info view and the remembered
 * bad URL.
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio39476, Audio39481, Audio39489, Audio39546 and Audio39550 run their track info through top-level callback classes of their own
 * (RemoteMetadataDelegate / Audio39481$TrackLoadCallback for a live stream's status page, AssetOpenFailedRunnable /
 * Audio39481$TrackInfoFallback when an asset cannot be opened) instead of inline ones. A local server on 127.0.0.1
 * stands for the stream server (/7.html).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoHelpersTest {
    /**
     * Package prefix used to build, by reflection, class names, intent actions and extra keys from
     * the screen name.
     */
    private static final String P = "com.dalvitix.dev11.englishaudiobiblenrsv.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds a screen's simple class name and the private field that screen uses for
        // its last unusable status-page URL. The field names differ from screen to screen, so they
        // are read reflectively; "{0}" labels each run with the screen name.
        return Arrays.asList(new Object[][] {
                {"Audio39476", "lastBadPageUrl"},
                {"Audio39481", "lastBad7Html"},
                {"Audio39489", "lastTrackInfoUrl"},
                {"Audio39546", "lastBad7Html"},
                {"Audio39550", "lastBadHtml"},
        });
    }

    private final String name;
    private final String lastBadField;
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads this field, while a test on the main
     * thread may replace it before loading. In the body, the seventh comma-separated field, "Psalm
     * 23", is the song title the dialog is expected to show.
     */
    private volatile String statusPage = "<html><body>3,1,9,100,5,128,Psalm 23</body></html>";
    private String streamUrl;
    private Application app;
    private Activity screen;

    public TrackInfoHelpersTest(String name, String lastBadField) {
        this.name = name;
        this.lastBadField = lastBadField;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. That port is read back into streamUrl, so no
        // fixed port is needed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // Only /7.html on this host and port is served, never /stream. For the song to appear, the
        // screen must therefore reach the status page from the stream URL's host and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        app = RuntimeEnvironment.getApplication();
        Host.install();
        // Clears AudioCacheService's static cacheRegistry, so that a registry left behind by an
        // earlier run is not reused by this screen.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // asSubclass throws ClassCastException straight away if a named class is not an Activity.
        screen = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class)).setup().get();
        Host.idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void liveStreamInfoShowsTheSongFromTheStatusPage() throws Exception {
        load(streamUrl, "LIVE_STREAM");
        Dialog info = trackInfo();
        // The title joins the track title and the song with a blank line between them (two line
        // separators), and shoutcast_text is shown. A null last-bad field shows that the page was
        // accepted.
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Psalm 23", text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(ReflectionHelpers.getField(screen, lastBadField));
    }

    @Test
    public void badStatusPageShowsTheTrackAloneAndIsRemembered() throws Exception {
        // A body without the comma-separated fields is treated as an unusable page.
        statusPage = "<html><body>Stream is being set up</body></html>";
        load(streamUrl, "LIVE_STREAM");
        Dialog info = trackInfo();
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen remembers the stream URL itself, not the /7.html address, as the one whose
        // status page failed.
        assertEquals(streamUrl, ReflectionHelpers.getField(screen, lastBadField));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        // Opening this asset fails, so the dialog falls back to the playlist's own title and
        // description and hides the artist line.
        load("missing.wav", "ASSET");
        Dialog info = trackInfo();
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals("About the track", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Has the screen's playlist manager load a saved playlist of one track "Live". */
    private void load(String uri, String type) throws Exception {
        // The folder is the screen name, a fixed playlist prefix and the screen's number. For
        // "Audio39481", name.substring(5) is "39481", which gives
        // "Audio39481/playlist_342287_214224_39481".
        String folder = name + "/playlist_342287_214224_" + name.substring(5);
        Playlist playlist = new Playlist.PlaylistExpander(folder, "Test")
                .expand(new String[] {uri}, new String[] {"Live"}, new String[] {"About the track"},
                        new String[] {type}).build();
        // The saved file name and the FILENAME extra must match. The service is addressed by the
        // explicit class P + name + "_PlaylistManager", and its action and extra keys are built
        // from the same prefix.
        new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
        app.startService(new Intent(P + name + ".PlaylistManager.action.LOAD")
                .setClassName(app, P + name + "_PlaylistManager")
                .putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        // Lets the started service and the screen's update run before the row is searched for.
        Host.idle();
    }

    /** Picks Track info in the row's context menu and waits for the info dialog. */
    private Dialog trackInfo() throws Exception {
        // Searches the recycler's views for the row titled "Live"; assertNotNull fails early if
        // the playlist never reached the screen.
        View row = row(screen.findViewById(R.id.recycler));
        assertNotNull(row);
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        // The menu item is matched by its text, not its position, and the loop does not stop at
        // the first match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Polls up to 250 times with 20 ms sleeps, roughly 5 s, because the info arrives from
        // background work against the local server. A dialog counts only once it is showing and
        // has title_text, so the context menu, which is still the latest dialog at first, is
        // passed over.
        for (int i = 0; i < 250; i++) {
            Host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
            // After each sleep the main looper is idled again, so any results posted from the
            // background during the sleep get delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no track info dialog");
    }

    /** The clickable row that shows "Live". */
    private static View row(View view) {
        // Once the title view is found, the walk climbs the parents to the nearest ancestor with a
        // click listener, which is the row that takes the long-press.
        if (view.getId() == R.id.row_title && "Live".equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Depth-first search in child order: the first match wins, and null means no row shows
        // "Live".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The id must belong to a TextView inside the dialog, or the cast fails.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
