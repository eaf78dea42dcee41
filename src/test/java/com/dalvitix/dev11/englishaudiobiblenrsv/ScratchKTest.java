package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Scratch run of helper K's screens: track info of non-asset tracks (not part of the suite; deleted when done). */
@RunWith(RobolectricTestRunner.class)
public class ScratchKTest {
    private static final String P = "com.dalvitix.dev11.englishaudiobiblenrsv.";
    static void p(String s) { System.out.println("SK " + s); }

    static HttpServer server(final String page, final int code) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", exchange -> {
            byte[] b = (exchange.getRequestURI().getPath().endsWith("7.html") ? page : "RIFFxxxx").getBytes("UTF-8");
            exchange.sendResponseHeaders(code, b.length);
            OutputStream o = exchange.getResponseBody(); o.write(b); o.close();
        });
        s.start();
        return s;
    }

    @Test
    public void all() throws Exception {
        for (String screen : System.getProperty("screens", "Audio39494").split(",")) {
            try { run(screen); } catch (Throwable t) { p(screen + " FAILED " + t); t.printStackTrace(System.out); }
        }
    }

    void run(String screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.install();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        HttpServer good = server("<html><body>3,1,9,100,5,128,Morning Hymn</body></html>", 200);
        HttpServer bad = server("nothing", 404);
        String g = "http://127.0.0.1:" + good.getAddress().getPort(), b = "http://127.0.0.1:" + bad.getAddress().getPort();
        Activity a = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class)).setup().get();
        Host.idle();
        Playlist remote = new Playlist.PlaylistExpander(screen + "/playlist_342287_214224_" + screen.substring(5), "Remote")
                .expand(new String[] {g + "/file.wav", g + "/stream", b + "/stream", "http://127.0.0.1:1/stream"},
                        new String[] {"File", "Good", "Bad", "Down"}, new String[] {"fd", "gd", "bd", "dd"},
                        new String[] {"REMOTE_FILE", "LIVE_STREAM", "LIVE_STREAM", "LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(remote).save(app, screen + "_playlist.json");
        app.startService(new Intent(P + screen + ".PlaylistManager.action.LOAD").setClassName(app, P + screen + "_PlaylistManager")
                .putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        Host.idle();
        StringBuilder sb = new StringBuilder(screen);
        for (String t : new String[] {"File", "Good", "Bad", "Bad", "Down"}) {
            View row = row(a.findViewById(R.id.recycler), t);
            if (row == null) { sb.append(" | ").append(t).append(": no row"); continue; }
            row.performLongClick();
            android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            android.widget.ListView list = menu.getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (app.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    shadowOf(menu).clickOnItem(i); break;
                }
            Dialog d = null;
            for (int i = 0; i < 300; i++) {
                Host.idle();
                Dialog x = ShadowDialog.getLatestDialog();
                if (x != null && x.isShowing() && x.findViewById(R.id.title_text) != null) { d = x; break; }
                Thread.sleep(20);
            }
            if (d == null) { sb.append(" | ").append(t).append(": NO DIALOG"); continue; }
            TextView sc = d.findViewById(R.id.shoutcast_text);
            sb.append(" | ").append(t).append(": ").append(((TextView) d.findViewById(R.id.title_text)).getText())
              .append("/").append(((TextView) d.findViewById(R.id.description_text)).getText())
              .append("/sc=").append(sc == null ? "-" : sc.getVisibility() == View.VISIBLE ? sc.getText().toString().replace('\n', ';') : "gone");
            d.dismiss(); Host.idle();
        }
        p(sb.toString());
        good.stop(0); bad.stop(0);
    }

    static View row(View v, String title) {
        if (v.getId() == R.id.row_title && title.equals(((TextView) v).getText().toString())) {
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), title);
            if (r != null) return r;
        }
        return null;
    }
}
