/*
 * Runnable for one Audio39488. It ends a track info request with an error toast, closing dialog 3
 * and leaving every track info field untouched.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39488$TrackInfoErrorRunnable
  implements Runnable
{
  final Audio39488 audio;
  
  Audio39488$TrackInfoErrorRunnable(Audio39488 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Removes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
