/*
 * Applies a finished metadata lookup for one item. It clears the activity's task and pending-item
 * references and fills the track fields from the item and the metadata. It then resets the scroll
 * position and opens dialog 2 with a MediaMetadata-labelled event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39481$TrackMetadataCallback
  implements MetadataCallback
{
  final Audio39481 activity;
  final AudioItem item;
  
  Audio39481$TrackMetadataCallback(Audio39481 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown. With null metadata the fields are set to empty
    // so values from an earlier track do not show.
    activity.removeDialog(3);
    // Both references are dropped before any field is written, so the activity no longer points at
    // the finished task or item.
    activity.trackInfoTask = null;
    activity.pendingItem = null;
    activity.trackTitle = item.title;
    if (metadata != null)
    {
      activity.trackArtist = metadata.artist;
      activity.trackAlbum = metadata.album;
      activity.trackYear = metadata.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    // The shoutcast text is always cleared; file metadata supplies none.
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
