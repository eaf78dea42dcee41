/*
 * Listener given to MetadataFetchTask for one AudioItem. A successful load goes straight to
 * owner.loadTrackInfo, while an error shows nothing and at most stores its HTML on the owner.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Forwards a metadata fetch result for one item to its owner.
 */
final class Audio39493$TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio39493 owner;
	final AudioItem item;
	
	Audio39493$TrackInfoLoadCallback(Audio39493 audio39493, AudioItem audioItem) {
		this.owner = audio39493;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata shoutcastMetadata) {
		// The item fixed at construction is passed back together with the result.
		owner.loadTrackInfo(item, shoutcastMetadata);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the HTML; all other errors are ignored.
		if (errorType == -3 ||
			errorType == -1) 
			owner.lastBadHtml = html;
	}
}
