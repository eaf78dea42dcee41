/*
 * MetadataFetchTask.LoadCallback tied to one Audio39570 activity and one item. Loaded stream
 * metadata goes with the item to Audio39570.prepareTrackInfo. Rejected content can only be kept in
 * lastInvalidHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39570$TrackLoadCallback implements MetadataFetchTask.LoadCallback {

	@Override
	public final void onMetadataLoaded(StreamMetadata streamMetadata) {
		Audio39570.prepareTrackInfo(outer, item, streamMetadata);
	}

	@Override
	public final void onInvalidContent(String invalidHTML, int invalidReason) {
		// Only reasons -3 and -1 keep the HTML; any other reason leaves lastInvalidHtml unchanged.
		if (invalidReason == -3 || invalidReason == -1) {
			outer.lastInvalidHtml = invalidHTML;
		}
	}

	Audio39570$TrackLoadCallback(Audio39570 outer, AudioItem audiotitle) {
		this.outer = outer;
		item = audiotitle;
	}

	final AudioItem item;
	final Audio39570 outer;
}
