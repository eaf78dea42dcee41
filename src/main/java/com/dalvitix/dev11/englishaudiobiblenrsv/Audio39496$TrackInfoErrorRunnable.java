/*
 * Runnable bound to an Audio39496 that removes dialog 3 and shows a long toast, changing no track
 * info state.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39496$TrackInfoErrorRunnable
		implements Runnable
{
	Audio39496$TrackInfoErrorRunnable(Audio39496 audio39496)
	{
		this.owner = audio39496;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio39496 owner;
}
