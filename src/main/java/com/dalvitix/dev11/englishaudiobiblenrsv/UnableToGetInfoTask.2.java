/*
 * Removes the dialog with id 3 from audio, then shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio39560 audio;

    UnableToGetInfoTask(Audio39560 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
