/*
 * Error path for Audio39490's track info request. This Runnable only closes dialog 3 and shows a
 * long toast. Filling the info fields is left to the fallback and metadata callbacks.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * A {@link Runnable} that closes the metadata loading dialog and displays a <code>Toast</code>
 * saying track info cannot be obtained.
 */
final class Audio39490$TrackInfoErrorToast implements Runnable {
    /**
     * Activity displaying the UI.
     */
    final Audio39490 audio;

    /**
     * Constructor.
     * @param audio
     *        The {@link Audio39490} to associate this handler with
     */
    Audio39490$TrackInfoErrorToast(
        Audio39490 audio) {
        // The activity reference is final and serves as the toast's context.
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Unlike the fallback, this leaves the track info fields, showingTrackInfo and any loading
        // in progress unchanged.
        audio.removeDialog(3);
        Toast.makeText(audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
