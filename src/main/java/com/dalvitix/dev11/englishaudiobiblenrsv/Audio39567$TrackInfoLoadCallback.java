/*
 * Relays a MetadataFetchTask result for one AudioItem to the Audio39567: loaded metadata goes with
 * the item to showTrackInfo, and an error may record the URL in lastInvalidInfoUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39567$TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39567 audio;
    final AudioItem item;

    Audio39567$TrackInfoLoadCallback(Audio39567 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        audio.showTrackInfo(this.item, metadata);
    }

    /**
     * For example errorCode -3 stores originalUrl, while errorCode -2 changes nothing.
     */
    @Override
    public final void onError(String originalUrl, int errorCode) {
        // Only these two codes record the URL; any other error is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.lastInvalidInfoUrl = originalUrl;
        }
    }
}
