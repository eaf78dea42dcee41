/*
 * Callback given to MetadataFetchTask for one AudioItem. A successful load passes that item and
 * the stream metadata to Audio39568.loadTrackInfo. A failure can only store the failing url on the
 * activity; it never shows anything.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39568$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39568 activity;
    final AudioItem val$item;

    Audio39568$TrackLoadCallback(Audio39568 activity, AudioItem item) {
        this.activity = activity;
        val$item = item;
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        // Only codes -1 and -3 record the url in lastInvalidInfoUrl; other failure codes are
        // ignored.
        if(code == -3 || code == -1) {
            activity.lastInvalidInfoUrl = url;
        }
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio39568.loadTrackInfo(activity, val$item, metadata);
    }
}
