package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39485$TrackInfoErrorRunnable implements Runnable {
	final Audio39485 this$0;

	Audio39485$TrackInfoErrorRunnable(Audio39485 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Only dismisses dialog 3 and shows a toast; no track info fields change.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
