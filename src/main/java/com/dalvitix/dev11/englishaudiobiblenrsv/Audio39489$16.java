package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39489$16 implements MetadataFetchTask.LoadCallback {
    final Audio39489 audio;
    final AudioItem item;

    Audio39489$16(Audio39489 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Audio39489.showStreamTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(String url, int mediaPlayerNativeError) {
        // Only these two codes record the URL; any other error leaves lastTrackInfoUrl unchanged.
        if (mediaPlayerNativeError == -3 || mediaPlayerNativeError == -1) {
            audio.lastTrackInfoUrl = url;
        }
    }
}
