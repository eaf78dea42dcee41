/*
 * Relays a MetadataTask load result for one captured AudioItem to the Audio39563, either to
 * showTrackInfo or, on failure, to lastInfoUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the loaded stream metadata for one item. A failure saves the URL only for codes -3 and -1.
 */
final class Audio39563$TrackInfoLoadCallback implements MetadataTask.LoadCallback {
    final Audio39563 audio;
    final AudioItem item;

    Audio39563$TrackInfoLoadCallback(Audio39563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) { audio.showTrackInfo(item, metadata); }

    /**
     * For example resultCode -1 sets lastInfoUrl to url, while resultCode -2 leaves it unchanged.
     */
    @Override
    public final void onLoadFailed(String url, int resultCode) {
        // Only these two result codes keep the URL
        if (resultCode == -3
                || resultCode == -1) {
            audio.lastInfoUrl = url;
        }
    }
}
