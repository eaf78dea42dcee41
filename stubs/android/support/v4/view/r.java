// Stand-in for the support library's view helper (called here by its short name r): hands on to framework View.
package android.support.v4.view;

import android.view.View;

public class r {
    /** Redraws the view on the next animation frame: framework View.postInvalidateOnAnimation(). */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
