/*
 * Runnable holding one Audio39493 as owner. Running it ends a failed track info request, with
 * owner as the toast's context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Removes dialog 3 without showing dialog 2. A toast is the only feedback.
 */
final class Audio39493$TrackInfoErrorRunnable implements Runnable {
	final Audio39493 owner;
	
	Audio39493$TrackInfoErrorRunnable(Audio39493 audio39493) {
		this.owner = audio39493;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info,
    		Toast.LENGTH_LONG).show();
	}
}
