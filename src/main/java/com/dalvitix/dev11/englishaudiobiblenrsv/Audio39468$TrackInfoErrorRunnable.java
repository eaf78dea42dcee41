/*
 * Failure path of the Audio39468 track info lookup: it removes dialog 3 and shows a long toast,
 * leaving the trackInfo fields unchanged.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39468$TrackInfoErrorRunnable
    implements Runnable {
    final Audio39468 activity;

    Audio39468$TrackInfoErrorRunnable(Audio39468 audio39468) {
        activity = audio39468;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Here 1 is Toast.LENGTH_LONG; the toast replaces dialog 3.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
