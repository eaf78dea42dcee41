package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39481$17
  implements MetadataListener
{
  final Audio39481 this$0;
  final AudioItem item;
  
  Audio39481$17(Audio39481 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown. With null metadata the fields are set to empty
    // so values from an earlier track do not show.
    this$0.removeDialog(3);
    this$0.finishTrackInfoLoading();
    this$0.trackInfoTitle = item.title;
    if (metadata != null)
    {
      this$0.trackInfoArtist = metadata.artist;
      this$0.trackInfoAlbum = metadata.album;
      this$0.trackInfoGenre = metadata.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
    }
    // The comment is always cleared; metadata supplies no comment.
    this$0.trackInfoComment = "";
    this$0.trackInfoPath = item.path;
    this$0.updateTrackInfo();
    this$0.trackInfoShown = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
