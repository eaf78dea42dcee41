/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast. No track fields change and
 * dialog 2 is not opened.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39483$TrackInfoFailureRunnable implements Runnable {
    final Audio39483 owner;

    Audio39483$TrackInfoFailureRunnable(Audio39483 owner0) {
        this.owner = owner0;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
