/*
 * Bound to one Audio39492 and AudioItem. onLoaded passes the stream metadata and the captured item
 * to showTrackInfo, and onError may store its message in lastInfoHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Metadata fetch callback: shows the track info once the stream metadata has
 * loaded, and keeps the error message for some error types.
 */
final class Audio39492$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio39492 owner;
	final AudioItem item;
	
	Audio39492$TrackLoadCallback(Audio39492 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata streamMetadata) {
		owner.showTrackInfo(item, streamMetadata);
	}
	
	@Override
	public final void onError(String message, int type) {
		// Only types -3 and -1 keep their message in lastInfoHtml; other error types are dropped.
		if (type == -3 || type == -1) {
			// Each matching error overwrites any message stored before.
			owner.lastInfoHtml = message;
		}
	}
}
