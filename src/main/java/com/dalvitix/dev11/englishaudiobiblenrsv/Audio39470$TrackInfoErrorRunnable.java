/*
 * A Runnable that removes dialog 3 from the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39470$TrackInfoErrorRunnable
    implements Runnable {

    final Audio39470 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio39470$TrackInfoErrorRunnable(Audio39470 audio) {
        this.activity = audio;
    }
}
