package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39481$TrackInfoErrorRunnable
  implements Runnable
{
  final Audio39481 this$0;
  
  Audio39481$TrackInfoErrorRunnable(Audio39481 activity)
  {
    this$0 = activity;
  }
  
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
