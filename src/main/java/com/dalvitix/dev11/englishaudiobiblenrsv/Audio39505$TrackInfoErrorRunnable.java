/*
 * Runnable for when track info cannot be obtained: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, using the owner as its Context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39505$TrackInfoErrorRunnable implements Runnable {
	final Audio39505 outer;

	Audio39505$TrackInfoErrorRunnable(Audio39505 audio39505) { outer = audio39505; }
	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown instead of any track info.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
