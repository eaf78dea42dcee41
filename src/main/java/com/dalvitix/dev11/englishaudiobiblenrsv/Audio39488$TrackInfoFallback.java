/*
 * Runs on Audio39488 when an item's metadata can't be read. After closing dialog 3 it calls
 * resetTrackInfo and updateTrackInfoLayout and writes the six track fields. It then calls
 * refreshTrackInfoFields, sets showingTrackInfo and opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fallback that keeps only title and description and blanks the rest. Here updateTrackInfoLayout
 * runs before the fields are set and before showingTrackInfo becomes true.
 */
final class Audio39488$TrackInfoFallback
  implements Runnable
{
  final Audio39488 audio;
  final AudioItem item;
  
  Audio39488$TrackInfoFallback(Audio39488 audio, AudioItem item)
  {
    this.audio = audio;this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.updateTrackInfoLayout();
    
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    this.audio.refreshTrackInfoFields();
    
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    // The AssetFileDescriptor label marks this fallback path in analytics, separate from the
    // metadata path.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
