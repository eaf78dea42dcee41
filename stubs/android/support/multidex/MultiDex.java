// Stand-in for the support multidex library: nothing to do, the platform (API 21+) loads every dex file itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * Empty body; the library loads secondary dex files below API 21.
     */
    public static void install(Context context) {
    }
}
