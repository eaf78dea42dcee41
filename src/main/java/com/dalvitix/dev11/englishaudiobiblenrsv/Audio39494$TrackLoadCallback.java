/*
 * Listener for MetadataTask bound to one AudioItem. A load passes the owner, the item and the
 * StreamMetadata to Audio39494.access$2900, and an error shows nothing.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Passes loaded metadata for the item on to the owner.
 */
final class Audio39494$TrackLoadCallback implements MetadataTask.LoadCallback {
    final Audio39494 owner;
    final AudioItem item;

    Audio39494$TrackLoadCallback(Audio39494 audio39494, AudioItem audioitem) {
        owner = audio39494;
        item = audioitem;
    }

    @Override
    public final void onLoad(StreamMetadata streammetadata) {
        Audio39494.access$2900(owner, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text. Other codes are ignored.
        if (i == -3 || i == -1) {
            // A later -3 or -1 error overwrites the stored text, and nothing here clears it.
            owner.lastBadHtml = s;
        }
    }
}
