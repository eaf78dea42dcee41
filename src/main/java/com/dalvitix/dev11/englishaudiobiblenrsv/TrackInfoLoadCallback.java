package com.dalvitix.dev11.englishaudiobiblenrsv;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {

    final Audio39476 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio39476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onLoadResult(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public void onLoadError(String url, int errno) {
        // Only error codes -3 and -1 record the URL in lastBadPageUrl. Every other code is
        // ignored.
        switch (errno) {
            case -3:
            case -1:
                audio.lastBadPageUrl = url;
                break;
        }
    }
}
