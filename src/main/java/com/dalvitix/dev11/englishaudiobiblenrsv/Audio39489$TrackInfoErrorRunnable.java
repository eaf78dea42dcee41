/*
 * Runnable for one Audio39489. Running it closes dialog 3 and shows the unable-to-get-track-info
 * toast, touching no other state.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39489$TrackInfoErrorRunnable implements Runnable {
    final Audio39489 audio;

    Audio39489$TrackInfoErrorRunnable(Audio39489 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A value of 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
