package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

	/**
	 * Removes the wait dialog and reports failure with a toast. No track info dialog is shown on
	 * this path.
	 */
	final class LoadMediaPlayerExceptionCallback implements Runnable
	{
		final Audio39495 audio;
		LoadMediaPlayerExceptionCallback(Audio39495 audio)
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
