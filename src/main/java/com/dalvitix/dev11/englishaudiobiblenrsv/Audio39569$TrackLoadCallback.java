package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39569$TrackLoadCallback
	implements com.dalvitix.dev11.englishaudiobiblenrsv.MetadataFetchTask.LoadCallback {

    final Audio39569 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(StreamMetadata metadata) {
	this$0.prepareTrackInfo(val$item, metadata);
    }

    /**
     * Only error codes -3 and -1 keep the returned HTML for later use, and all other codes are
     * ignored.
     */
    @Override
    public final void onError(String lastInvalidHtml, int lastError) {
	if (lastError == -3 || lastError == -1) {
	    this$0.lastInvalidHtml = lastInvalidHtml;
	}
    }

    Audio39569$TrackLoadCallback(final Audio39569 audio, final AudioItem item) {
	this.this$0 = audio;
	this.val$item = item;
    }
}
