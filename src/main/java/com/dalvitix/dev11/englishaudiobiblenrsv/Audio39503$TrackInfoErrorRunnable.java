/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be loaded;
 * the owner also serves as the toast's Context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39503$TrackInfoErrorRunnable
    implements Runnable
{
    final Audio39503 audio;

    Audio39503$TrackInfoErrorRunnable(Audio39503 audio39503)
    {
        audio = audio39503;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
