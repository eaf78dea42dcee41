/*
 * Runnable for a failed track info request; it writes no track info field and leaves
 * showingTrackInfo unchanged, so dialog 2 is not opened from here.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39554$TrackInfoErrorRunnable implements Runnable {
    final Audio39554 audio;

    Audio39554$TrackInfoErrorRunnable(Audio39554 audio39554) {
        audio = audio39554;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed, and the user is told the track info is unavailable.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
