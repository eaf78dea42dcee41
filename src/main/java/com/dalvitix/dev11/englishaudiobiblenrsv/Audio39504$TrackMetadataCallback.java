/*
 * Copies a TrackMetadata result for the captured item into the owner's track info fields and opens
 * dialog 2. The helpers run in a fixed order: access$4500, the field assignments, access$4300,
 * then access$4700 once showingTrackInfo is set. The fallback runs access$4700 before the fields
 * instead.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39504$TrackMetadataCallback implements MetadataCallback {
  final Audio39504 owner;
  final AudioItem item;

  Audio39504$TrackMetadataCallback(Audio39504 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.owner.removeDialog(3);
    Audio39504.access$4500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (metadata != null) {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    } else {
      // Missing metadata clears artist, album and year so values from an earlier track never show.
      this.owner.trackInfoAlbum = (this.owner.trackInfoArtist = this.owner.trackInfoYear = "");
    }
    // The Shoutcast field is always cleared for this kind of item.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio39504.access$4300(this.owner);
    this.owner.showingTrackInfo = true;
    Audio39504.access$4700(this.owner);
    // Every track info field is set before this call, so the dialog shows the new values.
    this.owner.showDialog(2);
    // The MediaMetadata label tells this path apart from the fallback's error label in the
    // analytics events.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
