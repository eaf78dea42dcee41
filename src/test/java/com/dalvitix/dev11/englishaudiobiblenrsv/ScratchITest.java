package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Scratch run of helper I's screens (not part of the suite; deleted when done). */
@RunWith(RobolectricTestRunner.class)
public class ScratchITest {
    static void p(String s) { System.out.println("SI " + s); }

    static ContextMenu menuFor(Activity a, View row) {
        Class<? extends ContextMenu> builder = ReflectionHelpers.loadClass(ScratchITest.class.getClassLoader(),
                "com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class);
        ContextMenu menu = ReflectionHelpers.callConstructor(builder, ReflectionHelpers.ClassParameter.from(Context.class, a));
        row.createContextMenu(menu);
        return menu;
    }

    static MenuItem find(ContextMenu m, int group) {
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).getGroupId() == group) return m.getItem(i);
        return null;
    }

    static String groups(ContextMenu m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.size(); i++) sb.append(m.getItem(i).getGroupId()).append(' ');
        return sb.toString();
    }

    static View row(RecyclerView rv, int i) { return ((android.view.ViewGroup) rv.getChildAt(0)).getChildAt(i); }

    void run(Class<? extends Activity> cls) throws Exception {
        Host.install();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
        Host.idle();
        Activity a = c.get();
        RecyclerView rv = a.findViewById(R.id.recycler);
        int n = rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
        p(cls.getSimpleName() + " open count=" + n + " title=" + a.getTitle());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        View row0 = row(rv, 0);
        row0.performClick();
        Host.idle();
        AudioService svc = Host.service(AudioService.class);
        p(" click0 svc=" + (svc == null ? null : svc.getState() + " idx=" + svc.getPlaylist().getCurrentIndex()) + " titleView=" + ((TextView) a.findViewById(R.id.track_title)).getText());
        a.findViewById(R.id.pause).performClick(); Host.idle();
        p(" pause " + svc.getState());
        a.findViewById(R.id.play).performClick(); Host.idle();
        p(" play " + svc.getState());
        a.findViewById(R.id.next).performClick(); Host.idle();
        p(" next idx=" + svc.getPlaylist().getCurrentIndex() + " " + svc.getState());
        a.findViewById(R.id.prev).performClick(); Host.idle();
        p(" prev idx=" + svc.getPlaylist().getCurrentIndex() + " " + svc.getState());
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        p(" time " + ((TextView) a.findViewById(R.id.time_current)).getText() + "/" + ((TextView) a.findViewById(R.id.time_total)).getText());
        View row1 = row(rv, 1);
        ContextMenu m = menuFor(a, row1);
        Playlist ap = ReflectionHelpers.getField(rv.getAdapter(), "playlist");
        p(" adapter pl same=" + (ap == svc.getPlaylist()) + " adapterIdx=" + ap.getCurrentIndex() + " state=" + ap.playerState + " svcPlState=" + svc.getPlaylist().playerState + " menuIds=" + (m.size() > 0 ? m.getItem(0).getItemId() : -9));
        p(" menu1 groups " + groups(m));
        // track info
        MenuItem info = find(m, 6);
        if (info != null) { a.onContextItemSelected(info); Host.idle(); ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS); Host.idle(); }
        Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        p(" info dialog " + d + " showing=" + (d != null && d.isShowing()));
        if (d != null) { TextView t = d.findViewById(R.id.title_text); p("  info title " + (t == null ? null : t.getText())); TextView ds = d.findViewById(R.id.description_text); p("  info desc " + (ds == null ? null : ds.getText())); }
        // share
        m = menuFor(a, row1);
        MenuItem share = find(m, 4);
        if (share != null) { a.onContextItemSelected(share); Host.idle(); }
        Intent started = shadowOf(a).getNextStartedActivity();
        p(" share -> " + started + (started != null ? " " + started.getExtras() : ""));
        // ringtone
        m = menuFor(a, row1);
        MenuItem ring = find(m, 1);
        if (ring != null) { a.onContextItemSelected(ring); Host.idle(); }
        p(" ringtone -> running " + Host.runningServices() + " nextService " + shadowOf(a).getNextStartedService() + " act " + shadowOf(a).getNextStartedActivity());
        // stop via context menu on current (row 0)
        m = menuFor(a, row(rv, 0));
        p(" menu0 groups " + groups(m));
        // refresh
        shadowOf(a).clickMenuItem(R.id.refresh);
        Host.idle();
        p(" refresh -> running " + Host.runningServices() + " count=" + rv.getAdapter().getItemCount() + " status=" + ReflectionHelpers.callStaticMethod(Class.forName(cls.getName() + "_PlaylistManager"), "getStatus", ReflectionHelpers.ClassParameter.from(android.content.ContextWrapper.class, a)));
        c.pause().stop().destroy();
        Host.idle();
    }

    @Test
    public void all() throws Exception {
        String[] names = System.getProperty("screens", "Audio39469").split(",");
        for (String s : names) {
            try {
                run(Class.forName("com.dalvitix.dev11.englishaudiobiblenrsv." + s).asSubclass(Activity.class));
            } catch (Throwable t) {
                p(s + " FAILED " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
