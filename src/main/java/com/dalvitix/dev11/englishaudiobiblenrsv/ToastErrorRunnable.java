/*
 * When run, removes the owner's dialog 3, then shows the unable-to-get-track-info string as a long
 * toast, with the owner as its context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Audio39507 owner;
	
	ToastErrorRunnable(Audio39507 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
