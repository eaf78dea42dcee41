/*
 * Static ad entry points whose bodies are all empty, so calls from the screens change nothing and
 * the content ad layout keeps whatever the inflated layout gives it. The private constructor means
 * no instance is ever made.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in: no ad service is here. The members are those the screens call; no ad is shown, so the
 * content ad layout stays as the layout has it.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void init(Context context) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    public static void refresh() {
    }
}
