/*
 * Runnable that removes dialog 3 and shows a long unable_to_get_track_info toast; the owner is
 * passed as the toast's Context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39548$TrackInfoErrorRunnable implements Runnable
{
    final Audio39548 audio;

    Audio39548$TrackInfoErrorRunnable( Audio39548 a)
    {
       audio = a;
    }
    @Override
    public final void run()
    {
        audio.removeDialog(3);
       // The 1 passed as duration is Toast.LENGTH_LONG.
       Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
