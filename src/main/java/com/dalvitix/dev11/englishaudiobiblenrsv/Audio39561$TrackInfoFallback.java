package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39561$TrackInfoFallback implements Runnable {
   final Audio39561 this$0;
   final AudioItem val$a;

   Audio39561$TrackInfoFallback(Audio39561 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void run() {
      // Fallback when metadata could not be read: the title and description come from the item,
      // and the other fields are blank.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.prepareTrackInfo();
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      // The analytics label marks that this came from the error path.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
