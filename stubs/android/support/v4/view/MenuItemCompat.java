// Stand-in for the support library's MenuItemCompat: hands on to the framework MenuItem action-view calls.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    /** Stops the refresh spinner: framework MenuItem.collapseActionView(). */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /** Starts the refresh spinner: framework MenuItem.expandActionView(). */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
