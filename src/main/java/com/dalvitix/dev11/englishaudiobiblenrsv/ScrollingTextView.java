/*
 * A TextView that acts as if it were always focused. isFocused always returns true, and focus
 * losses from the view or its window are dropped before they reach TextView, so TextView's
 * focus-dependent behaviour is never switched off by a loss of focus.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView (Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; a loss is swallowed, so TextView never handles losing
        // focus.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
       // Losing window focus is likewise swallowed, and only a gain is passed on.
       if(hasWindowFocus) {
           super.onWindowFocusChanged(hasWindowFocus);
       }
    }

    // Always reports focus so the text keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }
}
