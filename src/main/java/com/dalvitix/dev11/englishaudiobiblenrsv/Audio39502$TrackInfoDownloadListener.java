/*
 * Receives the result of a stream metadata load for one track. On success it passes that track and
 * the metadata to the owner's showTrackInfo; for two error statuses it stores the returned HTML on
 * the owner.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Forwards metadata results for one track to its owner.
 */
final class Audio39502$TrackInfoDownloadListener implements StreamMetadataLoader.LoadCallback {
    final Audio39502 owner; 
    final AudioItem track;
    
    Audio39502$TrackInfoDownloadListener(Audio39502 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        owner.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned HTML on the owner. Every other error is
        // dropped.
        if (status == -3 || status == -1) {
            // A later matching error replaces HTML stored by an earlier one.
            owner.lastInfoHtml = html;
        }
    }
}
