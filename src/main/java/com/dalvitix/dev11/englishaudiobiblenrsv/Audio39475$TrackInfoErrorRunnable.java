/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast. It leaves the track-info
 * fields and showingTrackInfo untouched and never opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39475$TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio39475$TrackInfoErrorRunnable(Audio39475 audio39475)
    {
        audio = audio39475;
    }

    final Audio39475 audio;
}
