/*
 * MetadataCallback for one Audio39488 and AudioItem. Its single method rewrites all six shared
 * track info fields and ends with a MediaMetadata analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Removes dialog 3, then fills the track info fields. Artist, album and year fall back to empty
 * strings when metadata is null. Dialog 2 is shown only after showingTrackInfo is set and the
 * layout is updated.
 */
final class Audio39488$TrackMetadataCallback
  implements MetadataCallback
{
  final Audio39488 audio;
  final AudioItem item;
  
  Audio39488$TrackMetadataCallback(Audio39488 audio, AudioItem item)
  {
    this.audio = audio;this.item = item;
  }
  
  @Override
  public final void onMetadataRetrieved(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    // resetTrackInfo runs right after dialog 3 closes and before any field write.
    this.audio.resetTrackInfo();
    
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast is blanked whatever the metadata holds, and description always comes from the
    // item.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    // refreshTrackInfoFields runs once all six fields hold this track's values.
    this.audio.refreshTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.updateTrackInfoLayout();
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
