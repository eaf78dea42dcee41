/*
 * Failure path of the Audio39474 track info lookup: it closes dialog 3 and shows a long toast,
 * leaving every trackInfo field as it was.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39474$TrackInfoErrorRunnable implements Runnable
{
  final Audio39474 owner;

  Audio39474$TrackInfoErrorRunnable(Audio39474 audio)
  {
    this.owner = audio;
  }


  /**
   * Duration 1 equals Toast.LENGTH_LONG; no track info dialog is shown on this path.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
