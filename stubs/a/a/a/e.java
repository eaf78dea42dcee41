// Stand-in for the app-rating library's preference helper (called by its short names): hands on to framework SharedPreferences.
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
    private e() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    /** Editor of the rate prompt's preference file. */
    public static SharedPreferences.Editor a(Context context) {
        return prefs(context).edit();
    }

    /** Launch count stored by the rate prompt. */
    public static int c(Context context) {
        return prefs(context).getInt("android_rate_launch_times", 0);
    }
}
