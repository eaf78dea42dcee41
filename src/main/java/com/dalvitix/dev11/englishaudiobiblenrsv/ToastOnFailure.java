/*
 * When run, removes dialog 3 from the held Audio39506 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class ToastOnFailure implements Runnable {
    final Audio39506 audio;

    ToastOnFailure(Audio39506 audio) { this.audio = audio; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
