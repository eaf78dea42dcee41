/*
 * MetadataFetchTask callback for one captured item: stream metadata goes with that item to
 * showTrackInfo, and the text from two error codes is stored in lastBadPageHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39507$TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio39507 owner;
	final AudioItem item;
	
	Audio39507$TrackInfoLoadCallback(Audio39507 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String errorString, final int errorCode) {
		// Only codes -3 and -1 keep the error text, and all other errors are ignored.
		if (errorCode == -3 ||
			errorCode == -1) {
			// Each matching error overwrites the previous text.
			owner.lastBadPageHtml = errorString;
		}
	}
}
