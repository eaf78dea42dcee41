/*
 * Stateless string checks on links: which ones the app or the WebView handles itself, and how
 * links are shown or dialled.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.net.Uri;

/**
 * Classifies and shows the links of the web screens.
 */
public final class UriUtils {

    static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** An andromo://&lt;Screen&gt;/&lt;page&gt; link to another screen of the app. */
    public static boolean isAppLink(Uri uri) {
        // The scheme comparison is case-sensitive.
        return "andromo".equals(uri.getScheme());
    }

    /** A page of the app's assets, which the WebView loads itself. */
    public static boolean isLocalUrl(Uri uri) {
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    public static String toDisplayString(Uri uri) {
        // Percent escapes are decoded for display, so "%20" shows as a space.
        return Uri.decode(uri.toString());
    }

    /** Shows an asset page by its path inside the assets. */
    public static String formatForDisplay(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }

    /** A tel: URI with only the dialable characters of its number. */
    public static Uri normalize(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        StringBuilder dialable = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // Spaces, brackets, dashes and letters are dropped, so "tel:+1 (200) 300-4000" becomes
            // "tel:+12003004000"; the input scheme is not checked, and any URI comes back as tel:.
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#' || c == ',' || c == ';') {
                dialable.append(c);
            }
        }
        return Uri.fromParts("tel", dialable.toString(), null);
    }
}
