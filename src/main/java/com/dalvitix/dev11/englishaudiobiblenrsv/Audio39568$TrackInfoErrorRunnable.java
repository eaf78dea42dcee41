/*
 * Runnable bound to an Audio39568 activity that closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, without opening any track info dialog.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39568$TrackInfoErrorRunnable implements Runnable {
    final Audio39568 activity;

    Audio39568$TrackInfoErrorRunnable(Audio39568 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
