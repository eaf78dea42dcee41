/*
 * Runnable bound to one activity that reports a failed track-info lookup. It changes no track
 * fields and never sets showingTrackInfo.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39480$TrackInfoErrorRunnable implements Runnable {
	final Audio39480 activity;

	Audio39480$TrackInfoErrorRunnable(final Audio39480 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of track info.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}
