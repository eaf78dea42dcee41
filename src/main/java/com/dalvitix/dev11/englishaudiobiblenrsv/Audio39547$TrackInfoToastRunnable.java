/*
 * Runnable for when no track info can be shown: it closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, using the owner as its Context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39547$TrackInfoToastRunnable implements Runnable {
    final Audio39547 owner;
    Audio39547$TrackInfoToastRunnable(Audio39547 ownerref) {
        owner = ownerref;
    }
    @Override
    public final void run () {
        // Dialog 3 is removed and a toast is shown instead of opening dialog 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
