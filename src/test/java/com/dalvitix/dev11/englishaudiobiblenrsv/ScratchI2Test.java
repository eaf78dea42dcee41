package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

/** Scratch run of helper I's screens on remote and live items (not part of the suite; deleted when done). */
@RunWith(RobolectricTestRunner.class)
public class ScratchI2Test {
    static void p(String s) { System.out.println("SJ " + s); }

    static HttpHandler respond(final int status, final String type, final byte[] body) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(status, body.length);
                OutputStream out = ex.getResponseBody(); out.write(body); out.close();
            }
        };
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) { Host.idle(); Thread.sleep(25); }
        Host.idle();
    }

    static Field fieldOf(Class<?> c, Class<?> type) {
        for (Field f : c.getDeclaredFields()) if (f.getType() == type) { f.setAccessible(true); return f; }
        return null;
    }

    void run(Class<? extends Activity> cls, String base) throws Exception {
        Host.install();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
        Host.idle();
        Activity a = c.get();
        RecyclerView rv = a.findViewById(R.id.recycler);
        Field pf = fieldOf(cls, Playlist.class);
        Playlist old = (Playlist) pf.get(a);
        String remote = base + "/remote.wav", live = base + "/live";
        Playlist pl = new Playlist.PlaylistExpander(old.id, old.title).expand(
                new String[] {old.getUri(0), remote, live}, new String[] {"A", "R", "L"}, new String[] {"a", "r", "l"},
                new String[] {"ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
        pf.set(a, pl);
        ((PlaylistAdapter) rv.getAdapter()).setPlaylist(pl);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        AudioCacheService acs = (AudioCacheService) fieldOf(cls, AudioCacheService.class).get(a);
        // live stream track info
        ContextMenu m = ScratchITest.menuFor(a, ScratchITest.row(rv, 2));
        MenuItem info = ScratchITest.find(m, 6);
        if (!Boolean.getBoolean("skiplive")) { a.onContextItemSelected(info); settle(); }
        Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView sc = d == null ? null : (TextView) d.findViewById(R.id.shoutcast_text);
        TextView tt = d == null ? null : (TextView) d.findViewById(R.id.title_text);
        p(" live info dialog=" + (d != null && d.isShowing()) + " title=" + (tt == null ? null : tt.getText().toString().replace('\n', '|')) + " shoutcast=" + (sc == null ? null : sc.getText().toString().replace('\n', '|')));
        // remote file track info
        if (d != null) d.dismiss();
        m = ScratchITest.menuFor(a, ScratchITest.row(rv, 1));
        a.onContextItemSelected(ScratchITest.find(m, 6)); settle(); settle(); settle(); settle(); settle();
        d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        tt = d == null ? null : (TextView) d.findViewById(R.id.title_text);
        p(" remote info dialog=" + (d != null && d.isShowing()) + " title=" + (tt == null ? null : tt.getText()).toString().replace('\n', '|') + " shown=" + org.robolectric.shadows.ShadowDialog.getShownDialogs().size() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        try { Object t = ReflectionHelpers.getField(a, "trackInfoTask"); p("   task " + t + (t != null ? " " + ((android.os.AsyncTask) t).getStatus() : "") + " pending=" + ReflectionHelpers.getField(a, "pendingItem") + " tiTitle=" + ReflectionHelpers.getField(a, "trackInfoTitle") + " showing=" + ReflectionHelpers.getField(a, "showingTrackInfo") + " viewTitle=" + ((TextView) ((View) ReflectionHelpers.getField(a, "trackInfoView")).findViewById(R.id.title_text)).getText() + " sameView=" + (((View) ReflectionHelpers.getField(a, "trackInfoView")).findViewById(R.id.title_text) == d.findViewById(R.id.title_text))); } catch (Throwable e) { p("   task? " + e); }
        for (Dialog x : org.robolectric.shadows.ShadowDialog.getShownDialogs()) p("   dlg " + x + " showing=" + x.isShowing());
        if (d != null) d.dismiss();
        m = ScratchITest.menuFor(a, ScratchITest.row(rv, 1));
        p(cls.getSimpleName() + " remote menu " + ScratchITest.groups(m) + " acs=" + (acs != null));
        MenuItem dl = ScratchITest.find(m, 12);
        if (dl != null) { a.onContextItemSelected(dl); settle(); }
        CacheItem ci = acs.getCacheItem(remote);
        p(" download -> " + ci.state + " cached=" + ci.cached + " file=" + new File(acs.getFilePath(remote)).exists());
        m = ScratchITest.menuFor(a, ScratchITest.row(rv, 1));
        p(" remote menu after " + ScratchITest.groups(m));
        MenuItem del = ScratchITest.find(m, 19);
        if (del != null) { a.onContextItemSelected(del); settle(); }
        ci = acs.getCacheItem(remote);
        p(" delete -> " + ci.state + " cached=" + ci.cached + " file=" + new File(acs.getFilePath(remote)).exists());
        m = ScratchITest.menuFor(a, ScratchITest.row(rv, 1));
        MenuItem dp = ScratchITest.find(m, 11);
        if (dp != null) { a.onContextItemSelected(dp); settle(); }
        AudioService svc = Host.service(AudioService.class);
        ci = acs.getCacheItem(remote);
        p(" download+play -> " + ci.state + " cached=" + ci.cached + " svc=" + (svc == null ? null : svc.getState() + " idx=" + svc.getPlaylist().getCurrentIndex()));
        c.pause().stop().destroy();
        Host.idle();
    }

    @Test
    public void all() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] wav = new byte[44 + 8000];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4); wav[4] = (byte) ((wav.length - 8) & 0xff); wav[5] = (byte) ((wav.length - 8) >> 8);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8); wav[16] = 16; wav[20] = 1; wav[22] = 1;
        wav[24] = (byte) 0x40; wav[25] = (byte) 0x1f; wav[28] = (byte) 0x40; wav[29] = (byte) 0x1f; wav[32] = 1; wav[34] = 8;
        System.arraycopy("data".getBytes(), 0, wav, 36, 4); wav[40] = (byte) (8000 & 0xff); wav[41] = (byte) (8000 >> 8);
        server.createContext("/remote.wav", respond(200, "audio/wav", wav));
        server.createContext("/7.html", respond(200, "text/html", "<html><body>3,1,10,100,7,128,Some Song, Part 1</body></html>".getBytes()));
        server.createContext("/live", respond(200, "audio/mpeg", new byte[100]));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            for (String s : System.getProperty("screens", "Audio39469").split(",")) {
                try {
                    run(Class.forName("com.dalvitix.dev11.englishaudiobiblenrsv." + s).asSubclass(Activity.class), base);
                } catch (Throwable t) {
                    p(s + " FAILED " + t);
                    t.printStackTrace(System.out);
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
