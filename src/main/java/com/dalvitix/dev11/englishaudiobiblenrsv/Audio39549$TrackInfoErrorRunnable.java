/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * with the owner as its Context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39549$TrackInfoErrorRunnable implements Runnable
{
	final Audio39549 owner;

	Audio39549$TrackInfoErrorRunnable(Audio39549 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows a toast instead of the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
