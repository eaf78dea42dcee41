/*
 * Runnable run when a track info request fails; it touches only dialog 3 and the toast, so the
 * activity's track info fields and showingTrackInfo keep their earlier values.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39556$TrackInfoFailedRunnable implements Runnable {
    final Audio39556 audio;

    Audio39556$TrackInfoFailedRunnable(Audio39556 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Unlike the other track info paths, no fields are filled and no dialog is shown, only a
        // toast.
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
