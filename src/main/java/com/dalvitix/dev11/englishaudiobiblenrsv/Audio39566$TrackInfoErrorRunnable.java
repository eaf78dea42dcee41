/*
 * Handles a failed track info request on the Audio39566 by removing dialog 3 and showing the
 * unable_to_get_track_info string as a toast. No track field or flag changes.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39566$TrackInfoErrorRunnable
    implements Runnable
{

    Audio39566$TrackInfoErrorRunnable(Audio39566 audio39566)
    {
        super();
        owner = audio39566;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed, and 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio39566 owner;
}
