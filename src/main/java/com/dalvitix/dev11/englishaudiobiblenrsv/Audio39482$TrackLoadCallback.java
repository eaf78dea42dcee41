/*
 * Passes a metadata fetch for one item to the activity. A loaded result goes with that item to
 * showTrackInfo, and a failure can at most update lastBadTrackInfoUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39482$TrackLoadCallback implements MetadataFetchTask.LoadCallback {

    final Audio39482 activity;
    final AudioItem item;

    Audio39482$TrackLoadCallback(Audio39482 audio39482, AudioItem audioitem) {
        activity = audio39482;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata) {
        // The result is forwarded as it is, with no null check here.
        activity.showTrackInfo(item, streammetadata);
    }

    /**
     * Only error codes -3 and -1 record the error string in lastBadTrackInfoUrl. Other failures
     * leave it unchanged.
     */
    @Override
    public final void onLoadFailed(String error, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadTrackInfoUrl = error;
    }
}
