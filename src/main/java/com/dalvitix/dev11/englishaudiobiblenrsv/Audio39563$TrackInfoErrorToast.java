/*
 * Runnable for the failed track info path of the Audio39563. The toast text is the
 * unable_to_get_track_info string, and no track info field or flag changes.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class Audio39563$TrackInfoErrorToast implements Runnable {
    final Audio39563 audio;

    Audio39563$TrackInfoErrorToast(Audio39563 audio) {
        this.audio = audio;
    }

    @Override public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
