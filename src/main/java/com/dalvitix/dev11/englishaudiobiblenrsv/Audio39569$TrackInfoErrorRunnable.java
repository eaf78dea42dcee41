/*
 * Runnable bound to an Audio39569 activity that closes dialog 3 and reports through a long toast
 * that track info could not be obtained.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39569$TrackInfoErrorRunnable
	implements Runnable {

    final Audio39569 audio;

    @Override
    public final void run() {
	audio.removeDialog(3);
	// A duration of 1 is Toast.LENGTH_LONG.
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio39569$TrackInfoErrorRunnable(final Audio39569 audio) {
	this.audio = audio;
    }

}
