/*
 * Robolectric tests of the WebView screens: Html70300 loads its configured page and its
 * WebViewClient routes each kind of link, Html70303 opens a page passed in its start intent, and
 * Facebook37222 hands downloads to another app. Results are read through Robolectric's WebView and
 * activity shadows: the last loaded URL, the installed client and download listener, and the queue
 * of started activities.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    @Test
    public void loadsItsPageAndRoutesLinks() {
        Html70300 activity = Robolectric.buildActivity(Html70300.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        // The string resource holds the page URL itself, so the loaded URL must equal it
        // unchanged.
        assertEquals(activity.getString(R.string.Html70300_webview_content), shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A page link stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html"));

        // An e-mail link goes to an e-mail app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@127.0.0.1"));
        // getNextStartedActivity takes the next intent from the shadow's queue, so each check
        // reads the intent started by the link just handled.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:someone@127.0.0.1", mail.getDataString());

        // A link to another screen starts it on the named page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html70303/faq.html"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Html70303.class.getName(), screen.getComponent().getClassName());
        assertEquals("/faq.html", screen.getStringExtra(ExternalIntents.EXTRA_NAVIGATION_PAGE));

        // Links to no screen are refused.
        client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen/a");
        client.shouldOverrideUrlLoading(webView, "andromo://Email12097/a");
        // Both links are refused with one toast each. Nothing is started for them, or else the
        // next getNextStartedActivity would not return the tel: intent.
        assertEquals(2, ShadowToast.shownToastCount());

        // A tel: link keeps only dialable characters.
        client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 123-4567");
        // Spaces, brackets and hyphens are dropped: "+1 (555) 123-4567" becomes "+15551234567".
        assertEquals("+15551234567", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void appLinkOpensThePageInTheTargetScreen() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(ExternalIntents.EXTRA_NAVIGATION_PAGE, "/faq.html");
        Html70303 activity = Robolectric.buildActivity(Html70303.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html70303/faq.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAnotherApp() {
        Facebook37222 activity = Robolectric.buildActivity(Facebook37222.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        // Only the URL and MIME type are checked. The user agent and content disposition are
        // passed empty, and the length is not checked.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "", "", "audio/mpeg", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mpeg", intent.getType());
        assertEquals("http://127.0.0.1/a.mp3", intent.getDataString());
    }
}
