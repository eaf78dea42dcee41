/*
 * Runnable bound to one Audio39491. It handles a failed track info request by closing dialog 3 and
 * showing a long error toast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39491$TrackInfoErrorRunnable implements Runnable {
	final Audio39491 audio;

	Audio39491$TrackInfoErrorRunnable(Audio39491 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast, without opening any track info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
		  Toast.LENGTH_LONG).show();
	}
}
