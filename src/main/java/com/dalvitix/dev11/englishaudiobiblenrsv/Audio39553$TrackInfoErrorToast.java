/*
 * Failure Runnable that leaves the owner's track info fields and showingTrackInfo untouched.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of any track info.
 */
final class Audio39553$TrackInfoErrorToast implements Runnable {
    Audio39553$TrackInfoErrorToast(Audio39553 audioPlayer) {
        owner = audioPlayer;
    }

    @Override public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Set once in the constructor; the toast also uses it as its Context.
     */
    private final Audio39553 owner;
}
