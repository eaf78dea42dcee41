/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39572$TrackInfoErrorRunnable implements Runnable {
	private final Audio39572 owner;
	
	Audio39572$TrackInfoErrorRunnable(Audio39572 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
