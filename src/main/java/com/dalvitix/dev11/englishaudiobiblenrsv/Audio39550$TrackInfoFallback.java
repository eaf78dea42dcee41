/*
 * Runnable that ends a pending track info request for item by clearing trackInfoTask and
 * pendingItem, then fills the fields and opens dialog 2 with the error analytics label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows track info with only title and description. The other fields are emptied so an earlier
 * track's values do not appear.
 */
final class Audio39550$TrackInfoFallback implements Runnable {
  final Audio39550         audio;
  final AudioItem          item;
  Audio39550$TrackInfoFallback(Audio39550 audio, AudioItem item) {
    this.audio = audio;
    this.item  = item;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Reset to 0, as on the metadata path, so no earlier value carries over.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
