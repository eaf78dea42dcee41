/*
 * Sets up process-wide state when the app starts. Multidex is installed first. onCreate then
 * stores the resources and application context in static fields, initializes analytics and ads,
 * configures the rate prompt and records the install date and launch count in shared preferences.
 * applyConsent relies on onCreate having run, because it uses the stored application context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files are loadable
        // before any initialization below.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        // Initialize components.
        Analytics.refresh(this);
        AdManager.init(this);

        // Configure the rate prompt and record this launch.
        a.a.a.a_2 appRate = a.a.a.a_2.a(this);
        appRate.c = 1;
        appRate.d = 0;
        appRate.e_3 = 1;
        appRate.b_3.g_3 = R.string.rate_popup_text;
        // An install date of 0, which is the default when the key is missing, marks the first run.
        // The timestamp is written once and kept on later launches.
        if (appRate.a_5.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(appRate.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        Context rateContext = appRate.a_5;
        int launchTimes = a.a.a.e.c(appRate.a_5) + 1;
        SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }

    static void applyConsent(Context context, boolean consented) {
        // Granting only turns tracking on, while revoking also turns it off and clears analytics
        // data through the passed context.
        if (consented) {
            Consent.grant();
            Analytics.enableTracking(appContext);
        } else {
            Consent.revoke(appContext);
            Analytics.disableTracking(appContext);
            Analytics.clearData(context);
        }
    }
}
