// Stand-in for the support library's ViewCompat: hands on to the framework View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    /** Redraws the view on the next animation frame: framework View.postInvalidateOnAnimation(). */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
