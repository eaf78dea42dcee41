package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39481$TrackInfoFallback
  implements Runnable
{
  final Audio39481 this$0;
  final AudioItem item;
  
  Audio39481$TrackInfoFallback(Audio39481 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  /**
   * Fallback when the metadata could not be read: only the title and description are shown, and the other
   * fields are set to empty.
   */
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingItem = null;
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
