/*
 * Connects a StreamMetadataLoader result to the Audio39561: on success, the captured item val$a
 * and the metadata go to showTrackInfo, and an error can only set lastInvalidUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows stream metadata for the item captured when the callback was created.
 */
final class Audio39561$TrackLoadCallback implements StreamMetadataLoader.LoadCallback {
   final Audio39561 activity;
   final AudioItem val$a;

   Audio39561$TrackLoadCallback(Audio39561 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.val$a = item;
   }

   /**
    * For example errorCode -1 stores url, while errorCode -2 leaves lastInvalidUrl as it was.
    */
   @Override
   public final void onError(String url, int errorCode) {
      // Only codes -3 and -1 record the URL as lastInvalidUrl; all other codes are ignored.
      if (errorCode == -3 || errorCode == -1) {
         this.activity.lastInvalidUrl = url;
      }
   }

   @Override
   public final void onLoaded(StreamMetadata metadata) {
      this.activity.showTrackInfo(this.val$a, metadata);
   }
}
