/*
 * Listener for MetadataFetchTask bound to the AudioItem in val$item. A load hands the activity,
 * the item and the StreamMetadata to Audio39497.access$2900, and an error shows nothing.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Passes the stream metadata loaded for val$item to the outer activity.
 */
final class Audio39497$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio39497 activity;
    final AudioItem val$item;
    
    Audio39497$TrackLoadCallback(final Audio39497 outer, final AudioItem val$item) {
        super();
        activity = outer;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        // The item passed is the one captured at construction, not one read again from the
        // activity.
        Audio39497.access$2900(activity, val$item, streamMetadata);
    }
    
    @Override
    public final void onError(final String badShoutcastHtml, final int n) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes leave it
        // unchanged.
        if (n == -3 || n == -1) {
            activity.lastBadHtml = badShoutcastHtml;
        }
    }
}
