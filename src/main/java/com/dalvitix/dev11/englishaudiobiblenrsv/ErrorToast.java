/*
 * A Runnable that, when run, removes dialog 3 from its Audio39564 owner and shows
 * unable_to_get_track_info as a long toast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class ErrorToast implements Runnable {
    final Audio39564 owner;

    ErrorToast(Audio39564 host) {
        owner = host;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
