/*
 * Reports a failed track info request on the Audio39562 owner: run removes dialog 3 and shows the
 * unable_to_get_track_info string as a toast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39562$TrackInfoErrorRunnable
    implements Runnable
{

    Audio39562$TrackInfoErrorRunnable(Audio39562 audio39562)
    {
        owner = audio39562;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio39562 owner;
}
