/*
 * Failure path of the Audio39471 track info lookup: it removes dialog 3 and shows a long toast,
 * with no track field changed.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39471$TrackInfoErrorRunnable implements Runnable {
	final Audio39471 audio;
	
	Audio39471$TrackInfoErrorRunnable(Audio39471 como) {
		audio = como;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
