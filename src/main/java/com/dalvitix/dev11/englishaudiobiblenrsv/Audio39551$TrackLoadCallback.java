/*
 * Load callback of a MetadataFetchTask bound to one item; success goes to handleStreamMetadata,
 * and errors of type -3 or -1 overwrite metadataErrorMessage without showing anything.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Receives the stream metadata of an item, or an error message.
 */
final class Audio39551$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39551 audio;
    final AudioItem item;

    Audio39551$TrackLoadCallback(Audio39551 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // The metadata is passed on together with the item it was requested for.
        audio.handleStreamMetadata(item, metadata);
    }

    /**
     * A message of type -3 or -1 replaces any message stored before, so only the latest is kept.
     */
    @Override
    public final void onError(String message, int type) {

        // Keep the error message for these error types.
        if (type == -3 ||
                type == -1) {
            // For any other error type, metadataErrorMessage keeps its earlier value.
            audio.metadataErrorMessage = message;
        }
    }
}
