/*
 * A task is built with a Listener for stream status pages or a MetadataCallback for file tags, and
 * onPostExecute routes the background result to it, the callback first when both are set. readTags
 * and release are shared static helpers that read a retriever and always free it.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of the information shown in a screen's track info dialog. Callers pass a
 * stream URL, a file URI or an AssetFileDescriptor to execute(); the result reaches the caller's
 * callback on the main thread and never after cancel(). The tasks touch no UI and hold no Context.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** Receives a stream's status page, null for a page that is not a valid 7.html. */
    interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Listener listener;
    private final MetadataCallback callback;

    TrackInfoTask(Listener listener, MetadataCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Reads the tags of a retriever whose data source is set, then releases it. A retriever that
     * fails leaves the tags it could not read null.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            // extractMetadata gives null for a tag the file lacks, so fields may be null on
            // success too.
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // One failing read drops all four tags, even those already read.
            return new TrackMetadata(null, null, null, null);
        } finally {
            // The retriever is released on both paths, so callers must not use it afterwards.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failing release is swallowed so it cannot replace readTags' result.
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }

    /**
     * A stream result goes to the Listener as it is. File tags go to a MetadataCallback; a
     * Listener given file tags gets StreamMetadata.empty(), which shows title and description.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            // A task given a callback must produce TrackMetadata or null; any other result fails
            // the cast.
            callback.onMetadata((TrackMetadata) result);
        } else if (listener != null) {
            // A null result passes through as null, so the Listener treats it like an unparsable
            // page.
            listener.onTrackInfo(result instanceof TrackMetadata ? StreamMetadata.empty() : (StreamMetadata) result);
        }
    }
}
