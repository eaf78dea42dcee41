/*
 * Handles a failed track info request on the Audio39561 by removing dialog 3 and showing the
 * unable_to_get_track_info toast, without touching any track info field.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39561$TrackInfoErrorRunnable implements Runnable {
   final Audio39561 activity;

   Audio39561$TrackInfoErrorRunnable(Audio39561 activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
