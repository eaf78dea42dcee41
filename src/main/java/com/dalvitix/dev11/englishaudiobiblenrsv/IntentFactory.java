/*
 * Both methods return the URI they are given unchanged, and rewriteUri ignores its code, so every
 * kind of link passes through as it is.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.net.Uri;

/**
 * The URIs the web screens hand to other apps. The request code of rewriteUri names the kind of link
 * (5432 tel/sms/market, 5418 mailto/geo, 5383 youtube); no kind needs a change to its URI.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    public static Uri rewriteUri(Uri uri, int code) {
        return uri;
    }

    /** The URI to open outside the app for a page link. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
