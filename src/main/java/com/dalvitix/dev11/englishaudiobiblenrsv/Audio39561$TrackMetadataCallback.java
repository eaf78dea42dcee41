package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39561$TrackMetadataCallback implements MetadataCallback {
   final Audio39561 this$0;
   final AudioItem val$a;

   Audio39561$TrackMetadataCallback(Audio39561 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // Dialog 3 is removed before the track info is rebuilt and dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$a.title;
      // Null metadata blanks artist, album and year instead of keeping earlier values.
      if (metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.updateTrackInfoViews();
      // The flag is set before dialog 2 is shown.
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfo();
      this.this$0.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
