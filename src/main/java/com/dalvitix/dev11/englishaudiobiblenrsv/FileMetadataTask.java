/*
 * Opens a file or stream with MediaMetadataRetriever on a background thread and hands the
 * retriever to the inherited readTags. Each constructor fills one receiver for TrackInfoTask and
 * passes null for the other.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file: execute(uri), where an http(s) URI is read over the network and
 * anything else is a local path.
 */
final class FileMetadataTask extends TrackInfoTask {

    FileMetadataTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    FileMetadataTask(MetadataCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        String uri = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // An http or https string uses the overload with a header map, empty here; every
                // other string is taken as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            // A source the retriever rejects still gives a TrackMetadata, with all four fields
            // null, instead of null.
            release(retriever);
            return new TrackMetadata(null, null, null, null);
        }
        return readTags(retriever);
    }
}
