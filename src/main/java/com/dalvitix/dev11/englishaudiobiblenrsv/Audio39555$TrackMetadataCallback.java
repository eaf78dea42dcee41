/*
 * Metadata callback for one item that fills the activity's track fields and opens dialog 2. Title
 * and details come from the item; artist, album and genre come from the metadata, or are blank
 * when it is null. The static helpers clearTrackState, updateTrackViews and refreshTrackInfo take
 * the activity as argument.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39555$TrackMetadataCallback
implements MetadataCallback
{
  final Audio39555 activity;
  final AudioItem item;

  Audio39555$TrackMetadataCallback(Audio39555 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Dialog 3 is removed first. All fields are filled before the views update and dialog 2 appears.
   */
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    activity.removeDialog(3);
    Audio39555.clearTrackState(activity);
    activity.trackTitle = item.title;
    if (metadata != null)
    {
      activity.trackArtist = metadata.artist;
      activity.trackAlbum = metadata.album;
      activity.trackGenre = metadata.genre;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    // Year is never taken from the metadata.
    activity.trackYear = "";
    activity.trackDetails = item.details;
    Audio39555.updateTrackViews(activity);
    activity.showingTrackInfo = true;
    // Refreshed after showingTrackInfo is true, unlike the fallback, which refreshes before any
    // field is set.
    Audio39555.refreshTrackInfo(activity);
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
