/*
 * Load callback of an HttpLoader for one item; every loaded result, null included, goes to the
 * static Audio39556.showTrackInfo with the activity and item.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39556$TrackLoadCallback implements HttpLoader.LoadCallback {
    final Audio39556 audio;
    final AudioItem item;

    Audio39556$TrackLoadCallback(Audio39556 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        Audio39556.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String html, int message) {
        // Only these two codes keep the returned HTML in lastBadHtml. Other errors are dropped
        // without any effect.
        if ((message == -3)
                || (message == -1)) {
            // Overwrites any earlier lastBadHtml, so only the latest qualifying value is kept.
            audio.lastBadHtml = html;
        }
    }
}
