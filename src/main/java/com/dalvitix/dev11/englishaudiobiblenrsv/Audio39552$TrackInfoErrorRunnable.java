/*
 * Runnable for a failed track info request; it changes no track info field or flag on the owner,
 * so the values stored before stay as they were.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39552$TrackInfoErrorRunnable implements Runnable
{
	final Audio39552 owner;

	Audio39552$TrackInfoErrorRunnable(Audio39552 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed and a toast is shown instead of the track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
