package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.net.Uri;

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
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    @Test
    public void controlColoursFollowTheToolbarTheme() {
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int themeResId = ThemeUtils.getThemeResId(themed, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, themeResId);
        assertEquals(themed.getColor(R.color.primary), ThemeUtils.getThemeColor(themed, themeResId));
        assertEquals(themed.getColor(R.color.primary), ThemeUtils.getAttrColor(themed, R.attr.colorPrimary));

        assertEquals(Color.BLACK, ThemeUtils.getTextColor(Color.YELLOW));
        assertEquals(Color.WHITE, ThemeUtils.getTextColor(Color.rgb(0x3F, 0x51, 0xB5)));
        assertEquals(0x80FFFFFF, ThemeUtils.getSecondaryTextColor(0, Color.WHITE));
    }

    @Test
    public void telLinksKeepOnlyDialableCharacters() {
        Uri tel = UriUtils.normalize(Uri.parse("tel:+1 (555) 123-4567"));
        assertEquals("tel", tel.getScheme());
        assertEquals("+15551234567", tel.getSchemeSpecificPart());
    }

    @Test
    public void appLinkToNoScreenIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(ExternalIntents.openAppLink(activity, Uri.parse("andromo://NoSuchScreen/a.html")));
        assertFalse(ExternalIntents.openAppLink(activity, Uri.parse("andromo://Email12097/a.html")));
    }

    @Test
    public void emailWithNoEmailAppSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        new Email12097().runIntent(app);
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }
}
