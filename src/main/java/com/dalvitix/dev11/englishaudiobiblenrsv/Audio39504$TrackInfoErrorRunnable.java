/*
 * Runnable that removes dialog 3 and shows a long unable_to_get_track_info toast, using the owner
 * as the Context.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

final class Audio39504$TrackInfoErrorRunnable implements Runnable {
  final Audio39504 owner;

  Audio39504$TrackInfoErrorRunnable(Audio39504 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
