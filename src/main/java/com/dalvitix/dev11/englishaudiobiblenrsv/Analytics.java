/*
 * Analytics entry points whose methods all do nothing except hasConsent. hasConsent reads the
 * stored consent flag from the default shared preferences.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in: no analytics service is here. The members are those the app calls; they record nothing.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
    }

    public static void endEvent(String category) {
    }

    public static void trackScreen(Activity activity, String name) {
    }

    public static void refresh(Context context) {
    }

    public static boolean hasConsent(Context context) {
        // A missing key reads as false, so consent stays off until a true value is saved under
        // PreferenceSetup.KEY_ANALYTICS_CONSENT.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferenceSetup.KEY_ANALYTICS_CONSENT, false);
    }

    public static void enableTracking(Context context) {
    }

    public static void disableTracking(Context context) {
    }

    public static void clearData(Context context) {
    }
}
