package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39481$18
  implements Runnable
{
  final Audio39481 this$0;
  final AudioItem item;
  
  Audio39481$18(Audio39481 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  /**
   * Fallback when the metadata could not be read: only the title and path are shown, and the other
   * fields are set to empty.
   */
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.finishTrackInfoLoading();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoPath = item.path;
    this$0.updateTrackInfo();
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
