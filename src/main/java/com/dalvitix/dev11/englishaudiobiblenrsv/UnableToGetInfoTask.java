/*
 * Removes the loading dialog, id 3, and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
	final Audio39478 audio;


	UnableToGetInfoTask(Audio39478 audio) {
		this.audio = audio;
	}


	@Override
	public final void run() {
		//loading track info dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
