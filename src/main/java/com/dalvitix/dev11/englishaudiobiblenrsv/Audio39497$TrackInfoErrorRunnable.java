/*
 * Runnable bound to an Audio39497 for the failure case; besides removing the dialog and showing
 * the toast, it changes no track info field or flag.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio39497$TrackInfoErrorRunnable implements Runnable {
    final Audio39497 activity;
    
    Audio39497$TrackInfoErrorRunnable(final Audio39497 outer) {
        super();
        activity = outer;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
