/*
 * Runnable bound to an Audio39495 that handles a failed track info request. Apart from removing
 * dialog 3 and showing a long toast, it changes neither showingTrackInfo nor any track info field.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

	/**
	 * Removes the wait dialog and reports failure with a toast. No track info dialog is shown on
	 * this path.
	 */
	final class Audio39495$TrackInfoErrorRunnable implements Runnable
	{
		final Audio39495 audio;
		Audio39495$TrackInfoErrorRunnable(Audio39495 audio)
		{
			this.audio = audio;
		}
		
        @Override
        public final void run()
        {
	        // Remove track info wait dialog
	        audio.removeDialog(3);
	        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
	}
