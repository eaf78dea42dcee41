/*
 * Failure path of the Audio39467 track info lookup; it leaves every trackInfo field and
 * showingTrackInfo untouched.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Closes dialog 3 and only shows a toast; no track info dialog opens.
 */
final class Audio39467$TrackFailureHandler implements Runnable {
    final Audio39467 outer;

    Audio39467$TrackFailureHandler(Audio39467 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
