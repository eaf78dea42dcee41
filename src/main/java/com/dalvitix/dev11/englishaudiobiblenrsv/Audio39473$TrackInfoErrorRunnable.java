/*
 * Runnable holding an Audio39473 reference. When run, it closes dialog 3 and shows
 * unable_to_get_track_info as a long toast, leaving showingTrackInfo unchanged.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/** Dismisses the progress dialog and tells the user that the track info is unavailable */
final class Audio39473$TrackInfoErrorRunnable implements Runnable {
	final Audio39473 activity;
	
	Audio39473$TrackInfoErrorRunnable(Audio39473 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Only the progress dialog is closed; no track info fields change and dialog 2 is not
		// shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
