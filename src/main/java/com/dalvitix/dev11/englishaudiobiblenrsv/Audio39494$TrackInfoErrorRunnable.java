/*
 * Runnable for the failure case that changes no track info field and leaves showingTrackInfo as it
 * was.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast when no track info is available.
 */
final class Audio39494$TrackInfoErrorRunnable implements Runnable {
    final Audio39494 owner;

    Audio39494$TrackInfoErrorRunnable(Audio39494 audio39494) {
        owner = audio39494;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
