/*
 * Receives a MetadataFetchTask result for one AudioItem: loaded StreamMetadata goes with that item
 * to showTrackMetadata, and an error can only record its description.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final  class Audio39558$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39558 audio;
    final AudioItem item;

    Audio39558$TrackLoadCallback(Audio39558 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        audio.showTrackMetadata(item, metadata);
    }

    /**
     * For example errno -3 stores errorDescription, while errno -2 keeps the previous
     * trackInfoError.
     */
    @Override
    public final void onItemError(String errorDescription, int errno) {
        // Only these error codes keep their description for the track info
        if ((errno == -3) || (errno == -1)) {
            // Other error codes leave trackInfoError unchanged.
            audio.trackInfoError = errorDescription;
        }
    }
}
