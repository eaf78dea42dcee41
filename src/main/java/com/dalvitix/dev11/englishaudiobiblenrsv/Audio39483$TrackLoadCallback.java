/*
 * Passes a stream metadata load for one item to the owner. A result goes with that item to
 * access$2900, while an error can at most update trackLoadError.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39483$TrackLoadCallback implements StreamMetadataLoader.LoadCallback {
    final Audio39483 owner;
    final AudioItem item;

    Audio39483$TrackLoadCallback(Audio39483 owner0, AudioItem item0) {
        this.owner = owner0;
        this.item = item0;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        // The metadata is passed on as it is, without a null check.
        Audio39483.access$2900(this.owner, this.item, metadata);
    }

    @Override
    public final void onLoadError(String error, int responseCode) {
        // Only response codes -1 and -3 store the error on the owner. Other load errors are
        // ignored here.
        if (responseCode == -3 || responseCode == -1) {
        this.owner.trackLoadError = error;
        }
    }
}
