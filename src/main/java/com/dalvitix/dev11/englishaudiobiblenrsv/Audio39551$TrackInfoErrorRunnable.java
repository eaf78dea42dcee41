/*
 * Failure path of a track info request: unlike Audio39551$TrackInfoFallback it calls neither
 * stopMetadataLoading nor prepareTrackInfo and opens no dialog, so the toast is all the user sees.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Shows an error when the track info can't be retrieved.
 */
final class Audio39551$TrackInfoErrorRunnable implements Runnable {
    final Audio39551 audio;

    Audio39551$TrackInfoErrorRunnable(Audio39551 audio) {
        this.audio = audio;
    }

    /**
     * Only the progress dialog is closed. The track fields and trackInfoReady are left unchanged.
     */
    @Override
    public final void run() {
        // Close the progress dialog.
        audio.removeDialog(3);

        // Show the error.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
