/*
 * Robolectric tests of three screen rules: how the player screen Audio39468 formats a playback
 * position it receives by local broadcast, which colours its toolbar controls take, and what
 * Email12097 shows when no app can take an e-mail. Each test builds its own activity or uses the
 * test application, so no test depends on another.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    @Test
    public void timesShowMinutesAndHoursWhenNeeded() {
        Audio39468 screen = Robolectric.buildActivity(Audio39468.class).setup().get();
        TextView time = screen.findViewById(R.id.time_current);
        // 65999 ms is 65.999 s. The expected "1:05" shows that the position is cut down to whole
        // seconds (65 s = 1 min 5 s), not rounded up to 1:06.
        Intent moved = new Intent(AudioService.BROADCAST_POSITION_CHANGED).putExtra(AudioService.EXTRA_SEEK_POSITION, 65999);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(moved);
        // The broadcast is only posted to a main-looper handler, so the text changes only after
        // that queued delivery has run; the idle has to come before the assertion.
        Host.idle();
        assertEquals("1:05", time.getText().toString());
        // The same Intent is reused with its extra overwritten: 3661000 ms = 3661 s = 1 h 1 min 1
        // s, so once past an hour the text gains an hours field, "1:01:01".
        LocalBroadcastManager.getInstance(screen).sendBroadcast(moved.putExtra(AudioService.EXTRA_SEEK_POSITION, 3661000));
        Host.idle();
        assertEquals("1:01:01", time.getText().toString());
    }

    @Test
    public void controlColoursFollowTheToolbarTheme() {
        Audio39468 screen = Robolectric.buildActivity(Audio39468.class).setup().get();
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        // 0x80FFFFFF is white at alpha 0x80, about half opacity. SRC_IN keeps the icon's shape and
        // paints it in that colour.
        assertEquals(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void emailWithNoEmailAppSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, as on
        // a device with no e-mail client; without it the start would succeed quietly and no toast
        // would appear.
        shadowOf(app).checkActivities(true);
        new Email12097().runIntent(app);
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }
}
