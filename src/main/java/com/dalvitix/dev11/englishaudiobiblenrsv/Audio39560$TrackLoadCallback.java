/*
 * Passes a MetadataFetchTask result for one AudioItem to the Audio39560: stream metadata goes with
 * the item to access$2900, and onStreamUrl may store its URL.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39560$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39560 audio;
    final AudioItem item;

    Audio39560$TrackLoadCallback(Audio39560 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        Audio39560.access$2900(audio, item, metadata);
    }

    /**
     * For example size -3 stores url, while size 0 keeps the earlier streamUrl.
     */
    @Override
    public final void onStreamUrl(String url, int size) {
        // Only these two size values store the URL. Any other size leaves streamUrl unchanged.
        if (size == -3 || size == -1) {
            audio.streamUrl = url;
        }
    }
}
