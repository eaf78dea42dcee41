/*
 * Load callback of a MetadataTask bound to one item; results, null included, go to the static
 * Audio39555.onStreamLoaded with the activity and item.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Passes loaded stream metadata back to the activity.
 */
final class Audio39555$TrackLoadCallback
implements MetadataTask.LoadCallback
{
  final Audio39555 activity;
  final AudioItem item;

  Audio39555$TrackLoadCallback(Audio39555 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    Audio39555.onStreamLoaded(activity, item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only these two codes record the message in loadError. Other errors are dropped.
    if ((code == -3) || (code == -1)) {
      // Each qualifying message overwrites loadError, so only the latest is kept.
      activity.loadError = message;
    }
  }
}
