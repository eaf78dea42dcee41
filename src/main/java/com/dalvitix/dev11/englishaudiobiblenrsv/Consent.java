/*
 * Keeps a process-wide consent flag in a static field: grant sets it, revoke clears it and
 * isGranted reads it. It starts false in every new process, and nothing here stores it.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;

/**
 * Stand-in: no analytics service is here. It only remembers, for this process, whether the user
 * granted analytics consent.
 */
public final class Consent {

    private static boolean granted;

    private Consent() {
    }

    public static void grant() {
        granted = true;
    }

    public static void revoke(Context context) {
        granted = false;
    }

    public static boolean isGranted() {
        return granted;
    }
}
