/*
 * Runnable for Audio39474 that removes dialog 3 and runs access$4500 and access$4700. It then
 * fills the fields from the item with blank tags, runs access$4300, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39474$TrackInfoFallback implements Runnable
{
  final Audio39474 owner;
  final AudioItem item;

  Audio39474$TrackInfoFallback(Audio39474 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }


  /**
   * Fallback that shows only the item's title and description, with every metadata field blanked.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio39474.access$4500(this.owner);
    Audio39474.access$4700(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Comes after every assignment, so it works on this item's values.
    Audio39474.access$4300(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    // The label separates this error path from the metadata path in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
