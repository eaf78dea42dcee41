/*
 * Listener for a TrackInfoTask that always forwards the result for its stored item to
 * showTrackInfo.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Passes loaded stream metadata for item to audio and records the URI of a page that is not a
 * valid 7.html.
 */
final class Audio39550$TrackLoadCallback implements TrackInfoTask.Listener {
  final Audio39550         audio;
  final AudioItem          item;
  Audio39550$TrackLoadCallback(Audio39550 audio, AudioItem item) {
    this.audio = audio;
    this.item  = item;
  }
  @Override
  public final void onTrackInfo(StreamMetadata streamMetadata) {
    // A null result still reaches showTrackInfo; only item.uri is recorded first.
    if (streamMetadata == null) audio.lastBadHtml = item.uri;
    audio.showTrackInfo(item, streamMetadata);
  }
}
