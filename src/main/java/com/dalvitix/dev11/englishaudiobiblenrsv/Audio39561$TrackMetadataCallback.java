/*
 * Shows dialog 2 with track info for the captured AudioItem val$a once track metadata arrives on
 * the Audio39561. Title and description come from the item, artist, album and year come from the
 * metadata when it is present, and trackInfoShoutcast is always blanked. The event is logged with
 * the MediaMetadata label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39561$TrackMetadataCallback implements MetadataCallback {
   final Audio39561 activity;
   final AudioItem val$a;

   Audio39561$TrackMetadataCallback(Audio39561 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.val$a = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // Dialog 3 is removed before the track info is rebuilt and dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.val$a.title;
      // Null metadata blanks artist, album and year instead of keeping earlier values.
      if (metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.val$a.description;
      this.activity.updateTrackInfoViews();
      // The flag is set before dialog 2 is shown.
      this.activity.showingTrackInfo = true;
      // prepareTrackInfo runs after the views and flag are updated, unlike the fallback, which
      // calls it before setting any field.
      this.activity.prepareTrackInfo();
      this.activity.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
