/*
 * Runnable bound to an Audio39501 that removes dialog 3 and reports a failed track info request
 * with a long toast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39501$TrackInfoErrorRunnable implements Runnable {
	final Audio39501 outer;

	Audio39501$TrackInfoErrorRunnable(final Audio39501 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// No track info fields change here; a toast is shown instead of dialog 2.
		outer.removeDialog(3);

		final Toast toast = Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
