/*
 * LoadCallback bound to one Audio39487 and AudioItem. onLoaded passes the metadata and the
 * captured item to the static showStreamTrackInfo. onError may store the URL in metadataErrorUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Metadata callback that passes the loaded stream metadata of an item to the Audio activity.
 */
final class Audio39487$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final /* synthetic */ Audio39487 audio;
    final /* synthetic */ AudioItem item;

    Audio39487$TrackLoadCallback(final Audio39487 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onLoaded(final StreamMetadata metadata) {
        Audio39487.showStreamTrackInfo(this.audio, this.item, metadata);
    }

    @Override
	public final void onError(final String url, final int status) {
        // Only statuses -3 and -1 record the failing URL. Any other error status is ignored.
        if (status == -3 || status == -1) {
            // A later -3 or -1 error replaces any URL stored earlier, and nothing here clears it.
            this.audio.metadataErrorUrl = url;
        }
    }
}
