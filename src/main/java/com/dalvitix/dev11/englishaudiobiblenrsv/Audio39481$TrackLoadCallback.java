/*
 * Listener for one item's track-info task. It always forwards the item and result to
 * showTrackInfo, first recording the item's uri when the result is null.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39481$TrackLoadCallback
  implements TrackInfoTask.Listener
{
  final Audio39481 activity;
  final AudioItem item;
  
  Audio39481$TrackLoadCallback(Audio39481 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  public final void onTrackInfo(StreamMetadata metadata)
  {
    // A page that is not a valid 7.html is remembered, so it is not asked for again.
    if (metadata == null) activity.lastBad7Html = item.uri;
    activity.showTrackInfo(item, metadata);
  }
}
