/*
 * Bridges a metadata fetch to Audio39467. A successful load goes to showTrackInfo, and an error
 * may store its html in lastBadHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Sends loaded metadata to showTrackInfo for the item it was created with.
 */
final class Audio39467$TrackLoadListener implements MetadataFetchTask.LoadCallback {
    final Audio39467 outer;
    final AudioItem audioItem;

    Audio39467$TrackLoadListener(Audio39467 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // The item comes from a final field, so the result is always shown for the item this
        // listener was built with.
        outer.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the html; other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
