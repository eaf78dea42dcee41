package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio39497$TrackInfoErrorRunnable implements Runnable {
    final Audio39497 this$0;
    
    Audio39497$TrackInfoErrorRunnable(final Audio39497 outer) {
        super();
        this$0 = outer;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
