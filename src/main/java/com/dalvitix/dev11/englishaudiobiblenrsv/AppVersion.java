/*
 * Returns the installed package's versionName, or an empty string when the package manager cannot
 * find this app's own package.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name from the package manager.
 */
public final class AppVersion {

    private AppVersion() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
