/*
 * Load callback of a StreamMetadataLoader for one item; each loaded result, null included, goes to
 * showTrackInfo with that item.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39554$TrackLoadCallback implements StreamMetadataLoader.LoadCallback {
    final Audio39554 audio;
    final AudioItem item;

    Audio39554$TrackLoadCallback(Audio39554 audio39554, AudioItem audioItem) {
        audio = audio39554;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * The url replaces lastInvalidTrackUrl each time, so only the latest qualifying failure is
     * kept.
     */
    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL as the last invalid track; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
            audio.lastInvalidTrackUrl = url;
    }
}
