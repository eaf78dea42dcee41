package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScratchGTest {
    @Test
    public void smoke() {
        Host.install();
        ActivityController<Audio39468> c = Robolectric.buildActivity(Audio39468.class).setup();
        Host.idle();
        Audio39468 a = c.get();
        RecyclerView rv = a.findViewById(R.id.recycler);
        System.out.println("adapter " + rv.getAdapter() + " count " + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()) + " children " + rv.getChildCount());
        System.out.println("title " + ((TextView) a.findViewById(R.id.track_title)).getText());
        System.out.println("bound svc " + org.robolectric.util.ReflectionHelpers.getField(a, "audioService") + " host " + Host.service(AudioService.class));
        rv.getChildAt(0).performClick();
        Host.idle();
        System.out.println("title " + ((TextView) a.findViewById(R.id.track_title)).getText());
        System.out.println("play vis " + a.findViewById(R.id.play).getVisibility() + " pause vis " + a.findViewById(R.id.pause).getVisibility());
        System.out.println("svc " + Host.service(AudioService.class).getState());
    }
}
