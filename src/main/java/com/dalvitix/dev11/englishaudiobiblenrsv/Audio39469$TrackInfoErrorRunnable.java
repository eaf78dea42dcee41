/*
 * Failure path of the Audio39469 track info lookup; the trackInfo fields and showingTrackInfo stay
 * unchanged while a long toast is shown.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast instead of track info.
 */
final class Audio39469$TrackInfoErrorRunnable implements Runnable {
	
	final Audio39469 owner;
	
	Audio39469$TrackInfoErrorRunnable(Audio39469 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
