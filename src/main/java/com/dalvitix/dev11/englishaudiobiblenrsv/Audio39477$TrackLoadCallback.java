/*
 * Passes a metadata fetch for one item to the owner. A loaded result goes with that item to
 * access$2900, while a failure can at most update lastInvalidPageUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39477$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39477 outer;
    final AudioItem item;

    Audio39477$TrackLoadCallback(Audio39477 audio39477, AudioItem audioItem) {
        outer = audio39477;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        // The result is forwarded without a null check.
        Audio39477.access$2900(outer, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the URL. Other error codes are ignored.
        if (i == -3 || i == -1)
            outer.lastInvalidPageUrl = s;
    }
}
