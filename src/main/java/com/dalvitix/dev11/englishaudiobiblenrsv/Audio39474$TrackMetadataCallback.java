/*
 * Applies the result of a metadata lookup for one audio item to the owner's track-info fields. It
 * then swaps dialog 3 for dialog 2 and logs an analytics event. The owner and item are fixed when
 * the callback is built, so the callback always reports on the item it was created for.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39474$TrackMetadataCallback implements MetadataCallback
{
  final Audio39474 owner;
  final AudioItem item;

  Audio39474$TrackMetadataCallback(Audio39474 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }


  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.owner.removeDialog(3);
    Audio39474.access$4500(this.owner);
    // Title and description always come from the bound item, never from the metadata.
    this.owner.trackInfoTitle = this.item.title;
    // Without metadata the fields are blanked so values from an earlier track are not shown.
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is blanked on this path whatever the metadata holds.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // access$4300 runs after every field is set, and showingTrackInfo is true before access$4700
    // and showDialog(2) run.
    Audio39474.access$4300(this.owner);
    this.owner.showingTrackInfo = true;
    Audio39474.access$4700(this.owner);
    this.owner.showDialog(2);
    // The event label records that the info came from metadata rather than a fallback.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
