package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
        
    final Audio39571 activity;    
    
    TrackInfoUnavailableRunnable(Audio39571 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
