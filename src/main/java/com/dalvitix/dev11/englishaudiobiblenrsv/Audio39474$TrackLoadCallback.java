/*
 * Connects a MetadataFetchTask load to Audio39474. On success it calls showTrackInfo with the item
 * fixed at construction; error codes -3 and -1 store the URL.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39474$TrackLoadCallback implements MetadataFetchTask.LoadCallback
{
  final Audio39474 owner;
  final AudioItem item;

  Audio39474$TrackLoadCallback(Audio39474 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }


  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }


    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL; any other error leaves lastInvalidUrl unchanged.
        if ((code == -3) || (code == -1))
            this.owner.lastInvalidUrl = url;
    }
}
