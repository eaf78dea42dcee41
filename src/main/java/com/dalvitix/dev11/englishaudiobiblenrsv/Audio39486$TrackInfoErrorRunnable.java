/*
 * Error handler for Audio39486's track info request. It opens no dialog and changes none of the
 * activity's track fields.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) instead of the info
 * dialog.
 */
final class Audio39486$TrackInfoErrorRunnable implements Runnable
{

	Audio39486$TrackInfoErrorRunnable(Audio39486 audio39486)
	{
		audio = audio39486;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio39486 audio;
}
