/*
 * Runnable for one item that closes dialog 3 and drops the activity's references to the running
 * task and the pending item. It then writes the track fields from the item and opens dialog 2 with
 * an error-labelled event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39481$TrackInfoFallback
  implements Runnable
{
  final Audio39481 activity;
  final AudioItem item;
  
  Audio39481$TrackInfoFallback(Audio39481 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fallback when the metadata could not be read: only the title and description are shown, and the other
   * fields are set to empty.
   */
  public final void run()
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingItem = null;
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    // Resetting trackInfoScrollY to 0 keeps an earlier track's scroll position from carrying over.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
