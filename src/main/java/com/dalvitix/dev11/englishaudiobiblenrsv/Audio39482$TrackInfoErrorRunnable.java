/*
 * Runnable bound to one activity that reports a failed track-info lookup with a toast. It writes
 * no track fields, leaves showingTrackInfo as it was and never opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39482$TrackInfoErrorRunnable
    implements Runnable
{

    final Audio39482 activity;

    /**
     * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) instead of track
     * info.
     */
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio39482$TrackInfoErrorRunnable(Audio39482 audio39482)
    {
        activity = audio39482;
    }
}
