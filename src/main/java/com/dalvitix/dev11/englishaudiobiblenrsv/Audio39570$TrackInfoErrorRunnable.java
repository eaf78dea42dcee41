/*
 * Runnable an Audio39570 activity can run when track info cannot be obtained. It shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39570$TrackInfoErrorRunnable
implements Runnable
{
    final Audio39570 outer;

    Audio39570$TrackInfoErrorRunnable(Audio39570 audio39570)
    {
        outer = audio39570;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows only a toast; no track info dialog is opened.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
