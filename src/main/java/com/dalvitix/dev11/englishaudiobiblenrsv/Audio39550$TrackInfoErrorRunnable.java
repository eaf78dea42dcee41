/*
 * Failure path of a track info request: it leaves every track info field and flag untouched and
 * only tells the user.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info.
 */
final class Audio39550$TrackInfoErrorRunnable implements Runnable {
  final Audio39550         audio;
  Audio39550$TrackInfoErrorRunnable(Audio39550 audio) {
    this.audio = audio;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
