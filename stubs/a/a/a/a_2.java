// Stand-in for the app-rating library's settings object (called by its short names): holds the settings, shows no dialog.
package a.a.a;

import android.content.Context;

public class a_2 {
    private static a_2 instance;

    /** Application context. */
    public Context a_5;
    /** Dialog options. */
    public final Options b_3 = new Options();
    /** Days after install before prompting. */
    public int c = 10;
    /** Launches before prompting. */
    public int d = 10;
    /** Days between reminders. */
    public int e_3 = 1;

    /** Dialog options of the rate prompt. */
    public static class Options {
        /** Message string id. */
        public int g_3;
    }

    private a_2(Context context) {
        a_5 = context.getApplicationContext();
    }

    /** The process-wide instance, holding context.getApplicationContext(). */
    public static synchronized a_2 a(Context context) {
        if (instance == null || instance.a_5 != context.getApplicationContext()) {
            instance = new a_2(context);
        }
        return instance;
    }
}
