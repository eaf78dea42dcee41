/*
 * Runnable bound to an Audio39571 activity that closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39571$TrackInfoUnavailableRunnable implements Runnable {
        
    final Audio39571 activity;    
    
    Audio39571$TrackInfoUnavailableRunnable(Audio39571 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
