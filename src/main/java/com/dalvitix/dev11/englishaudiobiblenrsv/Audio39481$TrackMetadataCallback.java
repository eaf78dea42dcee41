package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39481$TrackMetadataCallback
  implements MetadataCallback
{
  final Audio39481 this$0;
  final AudioItem item;
  
  Audio39481$TrackMetadataCallback(Audio39481 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown. With null metadata the fields are set to empty
    // so values from an earlier track do not show.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingItem = null;
    this$0.trackTitle = item.title;
    if (metadata != null)
    {
      this$0.trackArtist = metadata.artist;
      this$0.trackAlbum = metadata.album;
      this$0.trackYear = metadata.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    // The shoutcast text is always cleared; file metadata supplies none.
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
