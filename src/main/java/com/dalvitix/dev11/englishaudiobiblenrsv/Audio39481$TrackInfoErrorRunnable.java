/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast. It leaves the activity's
 * track fields, its task reference and showingTrackInfo unchanged.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39481$TrackInfoErrorRunnable
  implements Runnable
{
  final Audio39481 activity;
  
  Audio39481$TrackInfoErrorRunnable(Audio39481 activity)
  {
    this.activity = activity;
  }
  
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
