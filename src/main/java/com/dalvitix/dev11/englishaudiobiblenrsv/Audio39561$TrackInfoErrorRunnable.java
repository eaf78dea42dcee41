package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39561$TrackInfoErrorRunnable implements Runnable {
   final Audio39561 this$0;

   Audio39561$TrackInfoErrorRunnable(Audio39561 activity) {
      super();
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
