/*
 * Keeps the activity and item in final fields, so each result is matched to the item this callback
 * was made for, even if another fetch starts later.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Metadata load callback for one audio item; results go back to Audio39468 together with that
 * item.
 */
final class Audio39468$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39468 activity;
    final AudioItem val$item;

    Audio39468$TrackLoadCallback(Audio39468 audio39468, AudioItem audioitem) {
        activity = audio39468;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        Audio39468.access$2900(activity, val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml; other errors are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
