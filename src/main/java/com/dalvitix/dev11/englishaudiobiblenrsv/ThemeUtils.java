/*
 * Static helpers that read colours and style ids from a Context's theme and derive readable text
 * colours for a background colour.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the screens' controls, taken from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style resource a theme attribute points at, 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the attribute stays a reference, so data is the style id itself;
        // an unset attribute or a literal value gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The android:colorPrimary of a style, 0 when the style has none. */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorPrimary});
        try {
            // A style without colorPrimary yields 0, which is fully transparent black.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Black on a light colour, white on a dark one. */
    public static int getTextColor(int themeColor) {
        double luminance = (0.299 * Color.red(themeColor) + 0.587 * Color.green(themeColor)
                + 0.114 * Color.blue(themeColor)) / 255;
        // Weighted brightness from 0 to 1: pure red gives 0.299 and so white text, while yellow
        // gives 0.886 and so black text.
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The primary text colour dimmed to half opacity. */
    public static int getSecondaryTextColor(int themeColor, int primary) {
        // Only the alpha byte of primary is replaced, with 0x80: black 0xFF000000 becomes
        // 0x80000000.
        return (primary & 0x00FFFFFF) | 0x80000000;
    }

    /** The colour a theme attribute holds, 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
