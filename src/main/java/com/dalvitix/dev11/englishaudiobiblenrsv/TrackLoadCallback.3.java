package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Passes loaded stream metadata for item to audio and records certain failing URIs.
 */
final class TrackLoadCallback implements StreamMetadataLoader.LoadCallback {
  final Audio39550         audio;
  final AudioItem          item;
  TrackLoadCallback(Audio39550 audio, AudioItem item) {
    this.audio = audio;
    this.item  = item;
  }
  @Override
  public final void onLoaded(StreamMetadata streamMetadata) {
    audio.handleStreamMetadata(item, streamMetadata);
  }
  @Override
  public final void onError(String contentUri, int errorCode) {
    // Only codes -3 and -1 record the URI; other error codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastInvalidUrl = contentUri;
    }
  }
}
