/*
 * MetadataFetchTask callback bound to one item: loaded stream metadata goes with that item to
 * showTrackInfo, and error HTML is kept in lastBadHtml for two codes only.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39547$TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39547 owner;
    final AudioItem item;
    Audio39547$TrackInfoLoadCallback(Audio39547 ownerref, AudioItem itemref) {
        owner = ownerref;
        item = itemref;
    }
    @Override
    public final void onMetadataLoaded (final StreamMetadata metadata) {
        // The item captured at construction is passed, not one looked up on the owner.
        owner.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError (String html, int errorcode) {
        // Only error codes -3 and -1 keep the returned HTML on the owner. Other errors are
        // ignored.
        if (errorcode == -3 || errorcode == -1)
            owner.lastBadHtml = html;
    }
}
