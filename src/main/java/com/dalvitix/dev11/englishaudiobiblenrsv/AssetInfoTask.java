/*
 * Background task that reads an asset's media tags through MediaMetadataRetriever. It reports to
 * either a TrackInfoTask.Listener or a MetadataCallback, depending on which constructor built it.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset: execute(assetFileDescriptor). The descriptor is closed when read.
 */
final class AssetInfoTask extends TrackInfoTask {

    AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    AssetInfoTask(MetadataCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Expects an AssetFileDescriptor as the first argument; any other type throws
        // ClassCastException.
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If the source cannot be set, the retriever is released and a TrackMetadata with all
            // four values null is returned instead of tags. The finally block closes the
            // descriptor on both paths, before readTags runs.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return new TrackMetadata(null, null, null, null);
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // the tags are read already
            }
        }
        return readTags(retriever);
    }
}
