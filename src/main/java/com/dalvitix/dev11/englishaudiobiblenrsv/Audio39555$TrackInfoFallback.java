/*
 * Fallback Runnable for one item when metadata cannot be read: only trackTitle and trackDetails
 * come from the item, artist, album, genre and year are blanked, and dialog 2 opens with
 * showingTrackInfo true.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39555$TrackInfoFallback
implements Runnable
{
  final Audio39555 activity;
  final AudioItem item;

  Audio39555$TrackInfoFallback(Audio39555 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio39555.clearTrackState(activity);
    // refreshTrackInfo runs right after clearing here, but after the fields are set in the
    // metadata callback.
    Audio39555.refreshTrackInfo(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackYear = "";
    activity.trackDetails = item.details;
    Audio39555.updateTrackViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    // The analytics label separates this path from the metadata one.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
