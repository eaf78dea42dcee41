/*
 * Listener given to MetadataFetchTask for one AudioItem. onLoaded hands the item and the loaded
 * stream metadata to the activity's prepareTrackInfo. onError can only store the returned HTML on
 * the activity.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39569$TrackLoadCallback
	implements com.dalvitix.dev11.englishaudiobiblenrsv.MetadataFetchTask.LoadCallback {

    final Audio39569 activity;
    final AudioItem val$item;

    @Override
    public final void onLoaded(StreamMetadata metadata) {
	activity.prepareTrackInfo(val$item, metadata);
    }

    /**
     * Only error codes -3 and -1 keep the returned HTML for later use, and all other codes are
     * ignored.
     */
    @Override
    public final void onError(String lastInvalidHtml, int lastError) {
	if (lastError == -3 || lastError == -1) {
	    activity.lastInvalidHtml = lastInvalidHtml;
	}
    }

    Audio39569$TrackLoadCallback(final Audio39569 audio, final AudioItem item) {
	this.activity = audio;
	this.val$item = item;
    }
}
