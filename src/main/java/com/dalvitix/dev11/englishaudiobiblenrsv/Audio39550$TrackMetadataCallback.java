/*
 * Metadata callback for one item: it first drops the pending request state, then writes every
 * track info field so none keeps a value from an earlier track, and sets showingTrackInfo before
 * dialog 2 opens. It matches Audio39550$TrackInfoFallback except that artist, album and year can
 * come from the metadata and the analytics label is MediaMetadata.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track info fields from item and the metadata, then removes dialog 3 and shows dialog
 * 2.
 */
final class Audio39550$TrackMetadataCallback implements MetadataCallback {
  final Audio39550        audio;
  final AudioItem         item;
  Audio39550$TrackMetadataCallback(Audio39550 audio, AudioItem item) {
    this.audio= audio;
    this.item = item;
  }
  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // Null metadata sets artist, album and year to empty strings, so no values from an earlier
    // track remain.
    if (trackMetadata != null) {
      audio.trackInfoArtist = trackMetadata.artist;
      audio.trackInfoAlbum = trackMetadata.album;
      audio.trackInfoYear = trackMetadata.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
