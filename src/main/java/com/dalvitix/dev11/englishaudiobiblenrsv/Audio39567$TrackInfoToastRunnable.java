/*
 * Runnable bound to an Audio39567 activity that removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast. It changes no other state.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39567$TrackInfoToastRunnable implements Runnable {
    final Audio39567 audio;

    Audio39567$TrackInfoToastRunnable(Audio39567 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Uses the activity as the Toast context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
