/*
 * Failure Runnable: it closes dialog 3 and shows a long toast, leaving every track field and
 * showingTrackInfo as they were.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39555$TrackInfoErrorRunnable
implements Runnable
{
  final Audio39555 activity;

  Audio39555$TrackInfoErrorRunnable(Audio39555 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
