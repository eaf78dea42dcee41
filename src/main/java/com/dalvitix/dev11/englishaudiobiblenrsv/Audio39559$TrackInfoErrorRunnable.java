/*
 * Tells the user that track info could not be obtained by removing dialog 3 from the Audio39559
 * and showing the unable_to_get_track_info string.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39559$TrackInfoErrorRunnable implements Runnable {
	final Audio39559 outer;

	Audio39559$TrackInfoErrorRunnable(Audio39559 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// No track fields change here, and no info dialog is opened, only a long toast.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
