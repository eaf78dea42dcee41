/*
 * Runnable bound to an Audio39499 for a failed track info request; it changes no track info field
 * and leaves showingTrackInfo as it was.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Displays a Toast informing the user that fetching the track info
 * failed.
 */
final class Audio39499$TrackInfoErrorToastRunnable implements Runnable
{
	final Audio39499 ref;
	
	Audio39499$TrackInfoErrorToastRunnable(Audio39499 ref)
	{
		this.ref = ref;
	}
	
	@Override
    public final void run()
    {
        // Dialog 3 is removed first, as in the other track info callbacks, before the toast is
        // shown.
        ref.removeDialog(3);
        Toast.makeText(ref, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
