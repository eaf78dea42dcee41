/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast. The track fields stay as
 * they were and dialog 2 is not opened.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39479$TrackInfoFailureNotifier implements Runnable {
    final Audio39479 owner;

    Audio39479$TrackInfoFailureNotifier(Audio39479 audio38999) {
        this.owner = audio38999;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
