/*
 * Runs when track metadata cannot be read and shows dialog 2 on the Audio39561 using only the
 * captured AudioItem val$a. clearTrackInfo and prepareTrackInfo both run before any field is set.
 * Artist, album, year and shoutcast are blanked, and showingTrackInfo is set after
 * updateTrackInfoViews.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39561$TrackInfoFallback implements Runnable {
   final Audio39561 activity;
   final AudioItem val$a;

   Audio39561$TrackInfoFallback(Audio39561 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.val$a = item;
   }

   @Override
   public final void run() {
      // Fallback when metadata could not be read: the title and description come from the item,
      // and the other fields are blank.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      // TrackMetadataCallback calls prepareTrackInfo later, after showingTrackInfo is set, so the
      // two paths differ in this order.
      this.activity.prepareTrackInfo();
      this.activity.trackInfoTitle = this.val$a.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.val$a.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      // The analytics label marks that this came from the error path.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
