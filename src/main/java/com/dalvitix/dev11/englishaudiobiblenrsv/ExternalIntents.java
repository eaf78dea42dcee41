/*
 * Starts activities that leave the current screen: a browser view of a URL, another screen of this
 * package named by a link's host, an SMS intent, and an e-mail compose. The browser and e-mail
 * paths add FLAG_ACTIVITY_NEW_TASK for a non-Activity Context, which Android needs to start an
 * activity from outside an activity. Each handles a missing target differently: openInBrowser lets
 * ActivityNotFoundException escape, openAppLink returns false, and sendEmail shows a toast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents that leave a screen: a browser, another screen of the app, a text message, an e-mail.
 */
public final class ExternalIntents {

    /** Extra with the page an app link opens inside the screen's asset folder. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.dalvitix.dev11.englishaudiobiblenrsv.NAVIGATION_PAGE";

    private ExternalIntents() {
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when no app takes it. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the screen an andromo://&lt;Screen&gt;/&lt;page&gt; link names, with the page as
     * NAVIGATION_PAGE. False when the link names no screen of the app.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        Class<?> screenClass;
        try {
            // The host is taken as a simple class name in this class's package, so a link with
            // host "Audio39476" loads Audio39476 from here; an unknown name returns false.
            screenClass = Class.forName(ExternalIntents.class.getPackage().getName() + "." + screen);
        } catch (ClassNotFoundException e) {
            return false;
        }
        // A class that exists but is not an Activity is refused before any Intent is built.
        if (!Activity.class.isAssignableFrom(screenClass)) {
            return false;
        }
        Intent intent = new Intent(activity, screenClass);
        String page = uri.getPath();
        // The path keeps its leading slash, so a link with path "/index.html" sends "/index.html";
        // a link with no path adds no extra.
        if (page != null && !page.isEmpty()) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** A text-message intent: "smsto" links open a new message, "sms" links are viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only the exact lower-case "smsto" picks ACTION_SENDTO; any other scheme, null included,
        // gives ACTION_VIEW on the same URI.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens a new e-mail to the address; a toast says so when no e-mail app is there. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        // The address goes into the mailto URI, which ACTION_SENDTO is resolved against, and also
        // into EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }
}
