/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast. It leaves the track-info
 * fields and showingTrackInfo untouched and does not open dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39477$TrackInfoErrorRunnable implements Runnable {
    final Audio39477 outer;

    Audio39477$TrackInfoErrorRunnable(Audio39477 audio39477) {
        outer = audio39477;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
