/*
 * Runnable used when track info cannot be obtained. The owner serves as the toast's Context, so
 * Audio39546 must be a Context subclass.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows a toast. A duration of 1 is Toast.LENGTH_LONG.
 */
final class Audio39546$TrackInfoErrorRunnable implements Runnable {
	final Audio39546 audio;

	Audio39546$TrackInfoErrorRunnable(Audio39546 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
