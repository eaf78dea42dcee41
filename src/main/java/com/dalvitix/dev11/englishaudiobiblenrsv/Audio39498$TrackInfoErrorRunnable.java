/*
 * Runnable bound to an Audio39498 for when track info cannot be obtained; it touches no track info
 * field and never sets showingTrackInfo.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39498$TrackInfoErrorRunnable implements Runnable {
	final Audio39498 activity;
	
	Audio39498$TrackInfoErrorRunnable(Audio39498 parent) {
		activity = parent;
	}
	
	/**
	 * Closes dialog 3 and shows a long toast instead of track info.
	 */
	@Override
	public final void run() {
		// failed to get track info
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();				
	}
}
