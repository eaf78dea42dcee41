/*
 * MetadataFetchTask callback bound to one item; a successful load passes that item and the
 * StreamMetadata to Audio39504.access$2900.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39504$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
  final Audio39504 owner;
  final AudioItem item;

  Audio39504$TrackLoadCallback(Audio39504 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata) {
    Audio39504.access$2900(this.owner, this.item, metadata);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Only codes -3 and -1 keep the html as metadataError; other codes are ignored.
    if (responseCode == -3 || responseCode == -1) {
      // Each matching error replaces any text stored earlier.
      this.owner.metadataError = html;
    }
  }
}
