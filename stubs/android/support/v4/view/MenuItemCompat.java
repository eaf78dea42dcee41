// Stand-in for the support library's MenuItemCompat: hands on to the framework MenuItem action-view calls.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    /** Stops the refresh spinner: framework MenuItem.collapseActionView(). */
    public static void a(MenuItem item) {
        item.collapseActionView();
    }

    /** Starts the refresh spinner: framework MenuItem.expandActionView(). */
    public static void b(MenuItem item) {
        item.expandActionView();
    }
}
