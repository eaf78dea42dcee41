/*
 * Runnable bound to an Audio39500 that ends a failed track info request with a long toast, leaving
 * every track info field and showingTrackInfo unchanged.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39500$TrackInfoErrorRunnable implements Runnable {
	final Audio39500 owner;

	Audio39500$TrackInfoErrorRunnable(Audio39500 paramAudio39500) {
		this.owner = paramAudio39500;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
