package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39481$16
  implements MetadataFetchTask.LoadCallback
{
  final Audio39481 this$0;
  final AudioItem item;
  
  Audio39481$16(Audio39481 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  public final void onLoad(StreamMetadata metadata)
  {
    this$0.onStreamMetadataLoaded(item, metadata);
  }
  
  /**
   * Codes other than -3 and -1 are ignored, and the message is kept only for those two.
   */
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      this$0.metadataErrorMessage = message;
    }
  }
}
