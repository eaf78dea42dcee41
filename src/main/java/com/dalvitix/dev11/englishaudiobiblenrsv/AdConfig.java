/*
 * Holds only a private constructor and a one-value enum that names the content ad placement.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Stand-in: no ad service is here. Names the one ad slot of the web screens (R.id.contentAdLayout).
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
