/*
 * Runnable that removes the owner's dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class ShowTrackInfoErrorToast implements Runnable {
    final Audio39502 owner;
    
    ShowTrackInfoErrorToast(Audio39502 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);                               
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
