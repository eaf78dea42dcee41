/*
 * Passes one AudioItem's status-page result, null or not, to Audio39476.onTrackInfoReady, first
 * noting the item's URI on the Audio39476 when the page could not be parsed.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class RemoteMetadataDelegate implements TrackInfoTask.Listener {

    final Audio39476 audio;
    final AudioItem item;

    RemoteMetadataDelegate(Audio39476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(StreamMetadata metadata) {
        // Only a page that is not a valid 7.html records the URL in lastBadPageUrl.
        if (metadata == null) audio.lastBadPageUrl = item.uri;
        Audio39476.onTrackInfoReady(audio, item, metadata);
    }
}
