/*
 * Failure Runnable that writes no track info field and leaves showingTrackInfo as it was.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of a track-info dialog.
 */
final class Audio39557$TrackInfoToastRunnable implements Runnable
{
    /**
     * Used both to remove the dialog and as the Context for the toast.
     */
    final Audio39557 audio;

    Audio39557$TrackInfoToastRunnable (Audio39557 audio) {
        this.audio = audio;
    }

    @Override
    public final void run ()
    {
        this.audio.removeDialog (3);

        Toast.makeText (this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
