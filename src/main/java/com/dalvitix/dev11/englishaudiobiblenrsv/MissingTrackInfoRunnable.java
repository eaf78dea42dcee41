/*
 * A Runnable that, when run, closes dialog 3 on the Audio39476 screen and shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class MissingTrackInfoRunnable implements Runnable {

    final Audio39476 audio;

    MissingTrackInfoRunnable(Audio39476 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        // The audio object serves as the toast's Context. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
