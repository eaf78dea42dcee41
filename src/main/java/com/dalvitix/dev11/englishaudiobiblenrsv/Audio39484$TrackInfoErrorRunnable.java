/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast. It leaves the track fields
 * and showingTrackInfo untouched.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39484$TrackInfoErrorRunnable
        implements Runnable
{
    final Audio39484 owner;

    Audio39484$TrackInfoErrorRunnable(Audio39484 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
