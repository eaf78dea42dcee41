/*
 * Runnable used when no metadata can be read for the captured item. It removes dialog 3, runs the
 * owner's access$4500 and access$4700, fills only the title and description, then runs access$4300
 * and opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39504$TrackInfoFallback implements Runnable {
  final Audio39504 owner;
  final AudioItem item;
  Audio39504$TrackInfoFallback(Audio39504 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio39504.access$4500(this.owner);
    Audio39504.access$4700(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // With no metadata available, all four fields are cleared before the dialog is shown.
    this.owner.trackInfoAlbum = (this.owner.trackInfoArtist = this.owner.trackInfoYear = this.owner.trackInfoShoutcast = "");
    this.owner.trackInfoDescription = this.item.description;
    Audio39504.access$4300(this.owner);
    // showingTrackInfo is set before showDialog(2), matching the metadata callback.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    // The analytics label records that this info came from the error path.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
