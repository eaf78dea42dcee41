/*
 * Runnable bound to one Audio39492. It ends a failed track info request by closing dialog 3 and
 * showing a long toast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39492$TrackInfoErrorRunnable implements Runnable {
	final Audio39492 owner;
	
	Audio39492$TrackInfoErrorRunnable(Audio39492 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// No track info is shown; dialog 3 closes and a long toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
