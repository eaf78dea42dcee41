/*
 * Relays a metadata fetch for one bound item. On success the item and result go to the owner's
 * showTrackInfo, and on failure only lastMetadataUrl may change.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39479$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final AudioItem item;
    final Audio39479 owner;

    Audio39479$TrackLoadCallback(Audio39479 audio38999, AudioItem audioItem) {
        this.owner = audio38999;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        // The result is passed on without a null check.
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onFailed(String str, int i) {
        // Only failure codes -3 and -1 record the URL. Other failures are ignored here.
        if (i == -3 || i == -1) {
            this.owner.lastMetadataUrl = str;
        }
    }
}
