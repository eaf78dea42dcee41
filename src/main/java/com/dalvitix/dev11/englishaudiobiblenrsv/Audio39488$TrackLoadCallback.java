/*
 * LoadCallback for one Audio39488 and AudioItem. onSuccess passes the metadata and the captured
 * item to showTrackInfo, and onError stores some failing pages in lastInvalidPage.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39488$TrackLoadCallback
  implements MetadataFetchTask.LoadCallback
{
  final Audio39488 audio;
  final AudioItem item;
  
  Audio39488$TrackLoadCallback(Audio39488 audio, AudioItem item)
  {
    this.audio = audio;this.item = item;
  }
  
  @Override
  public final void onSuccess(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String page, int code)
  {
    // Only codes -3 and -1 record the page as lastInvalidPage; any other error code is ignored.
    if ((code == -3) || (code == -1)) {
      // Later matches overwrite it.
      this.audio.lastInvalidPage = page;
    }
  }
}
