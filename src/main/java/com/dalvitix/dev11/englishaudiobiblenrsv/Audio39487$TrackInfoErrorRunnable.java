/*
 * Runnable holding one Audio39487. Running it ends the track info request without showing track
 * info, and leaves the activity's track fields and showingTrackInfo as they were.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39487$TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio39487 audio;

    Audio39487$TrackInfoErrorRunnable(final Audio39487 audio) {
        this.audio = audio;
    }

    @Override
	public final void run() {
        // Removes dialog 3 and shows a toast in place of the track-info dialog.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
