package com.dalvitix.dev11.englishaudiobiblenrsv;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Scratch checks of helper J's screens (not part of the suite; deleted when done). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScratchJTest {
    private static final String P = "com.dalvitix.dev11.englishaudiobiblenrsv.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> l = new ArrayList<>();
        for (String s : System.getProperty("jscreens", "Audio39482,Audio39483,Audio39484,Audio39485,Audio39486,Audio39487,Audio39488,Audio39489,Audio39490,Audio39491,Audio39492").split(",")) l.add(new Object[]{s});
        return l;
    }

    private final String screen;
    private Application app;
    private Activity activity;
    private HttpServer server;
    private String base;
    private volatile String page = "<html><body>3,1,9,100,5,128,Morning Hymn, Part 2</body></html>";

    public ScratchJTest(String screen) { this.screen = screen; }

    static void p(String s) { System.out.println("SJ " + s); }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", exchange -> {
            byte[] audio = new byte[8192];
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(audio); }
        });
        server.createContext("/7.html", exchange -> {
            byte[] b = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(b); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class)).setup().get();
        Host.idle();
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void scratch() throws Exception {
        String folder = screen + "/playlist_342287_214224_" + screen.substring(screen.length() - 5);
        try { app.getAssets().openFd(folder + "/track1.wav").close(); p(screen + " openFd ok"); }
        catch (Exception e) { p(screen + " openFd FAIL " + e); }
        Playlist remote = new Playlist.PlaylistExpander(folder, "Live")
                .expand(new String[] {base + "/stream"}, new String[] {"Live"}, new String[] {"Live desc"},
                        new String[] {"LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(remote).save(app, screen + "_playlist.json");
        app.startService(new Intent(P + screen + ".PlaylistManager.action.LOAD").setClassName(app, P + screen + "_PlaylistManager")
                .putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        Host.idle();
        p(screen + " row Live " + (row("Live") != null));
        for (int round = 0; round < 2; round++) {
            menu("Live", R.string.audio_context_menu_track_info);
            Dialog d = null;
            for (int i = 0; i < 300; i++) {
                Host.idle();
                Dialog x = ShadowDialog.getLatestDialog();
                if (x != null && x.isShowing() && x.findViewById(R.id.title_text) != null) { d = x; break; }
                Thread.sleep(20);
            }
            if (d == null) { p(screen + " stream info: no dialog"); return; }
            p(screen + " round" + round + " title=[" + txt(d, R.id.title_text) + "] shoutcast=[" + txt(d, R.id.shoutcast_text) + "] vis=" + d.findViewById(R.id.shoutcast_text).getVisibility() + " desc=[" + txt(d, R.id.description_text) + "]");
            d.dismiss();
            Host.idle();
            page = "<html><body>bad</body></html>";
        }
    }

    static String txt(Dialog d, int id) { View v = d.findViewById(id); return v == null ? "null" : ((TextView) v).getText().toString().replace("\n", "|"); }

    private View row(String title) {
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), title, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, String title, List<View> found) {
        if (view.getId() == R.id.row_title && title.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            found.add(row);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), title, found);
        }
    }

    private void menu(String title, int item) {
        row(title).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        List<String> all = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.add(String.valueOf(list.getAdapter().getItem(i)));
            if (app.getString(item).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item in " + all);
    }
}
