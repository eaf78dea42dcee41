package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private InsetsCallback insetsCallback;

    private Rect insets;

    private Drawable scrimDrawable;

    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the same styleable as ScrimInsetsFrameLayout, so both accept the same attributes.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) return;
        // Only index 0 is read, and it supplies the scrim drawable.
        scrimDrawable = array.getDrawable(0);
        // Recycled at once because TypedArray instances are pooled.
        array.recycle();
        // Drawing stays off until fitSystemWindows supplies insets and a scrim exists.
        setWillNotDraw(true);
    }

    /**
     * Override method called by the framework when applying insets. Stores the insets
     * and schedules a redraw.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume insets
    }

    /**
     * Override method that draws the scrim drawable if present.
     */
    @Override
    public void draw(Canvas c) {
        // Children draw first, so the scrim lies on top.
        super.draw(c);
        int width = this.getWidth();
        int height = this.getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = c.save();
            // Offsets the scroll so the scrim stays on the visible edges.
            c.translate(this.getScrollX(), this.getScrollY());

            // Full-width top and bottom strips, with the sides filling only between them so the
            // corners are drawn once. Example: 1080x1920 with top 63 and bottom 126 gives sides
            // from 63 to 1794.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            c.restoreToCount(saveCount);
        }
    }

    /**
     * Override method called when the view is attached to a window. Registers
     * this view as the scrim drawable's callback.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view; it is cleared on detach so the drawable
            // holds no detached view.
            scrimDrawable.setCallback(this);
        }
    }

    /**
     * Override method called when the view is detached from a window. Makes sure
     * the callback is detached from the scrim drawable.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Public setter for the callback object.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback type accepted by setOnInsetsCallback.
     */
    public interface InsetsCallback {
    }
}
