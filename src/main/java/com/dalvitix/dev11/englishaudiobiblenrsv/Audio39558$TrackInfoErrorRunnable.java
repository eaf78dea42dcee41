/*
 * Reports a failed track info lookup: run removes dialog 3 from the Audio39558 and shows a long
 * unable_to_get_track_info toast, changing no track info field.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final  class Audio39558$TrackInfoErrorRunnable implements Runnable {
    final Audio39558 audio;

    Audio39558$TrackInfoErrorRunnable(Audio39558 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over this message.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
