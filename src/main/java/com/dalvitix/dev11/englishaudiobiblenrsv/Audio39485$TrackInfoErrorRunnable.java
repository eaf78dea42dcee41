/*
 * Runnable bound to one Audio39485. Running it ends a failed track info request by closing dialog
 * 3 and showing a long error toast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39485$TrackInfoErrorRunnable implements Runnable {
	final Audio39485 activity;

	Audio39485$TrackInfoErrorRunnable(Audio39485 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Only dismisses dialog 3 and shows a toast; no track info fields change.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
