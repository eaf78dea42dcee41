/*
 * Forwards the outcome of a MetadataFetchTask load for one AudioItem to the Audio39559: metadata
 * goes to onStreamMetadataLoaded, and an error may set metadataError.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39559$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio39559 outer;
	final AudioItem item;

	Audio39559$TrackLoadCallback(Audio39559 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		// Passes the loaded metadata on together with the item captured when this callback was
		// created.
		this.outer.onStreamMetadataLoaded(this.item, metadata);
	}
	
	/**
	 * For example i == -1 stores str, while i == 0 or -2 leaves metadataError as it was.
	 */
	@Override
	public final void onError(String str, int i) {
		// only these two error codes keep the message
		if (i == -3 || i == -1) {
			this.outer.metadataError = str;
		}
	}
}
