/*
 * LoadCallback for one Audio39491 and AudioItem. Loaded stream metadata goes to
 * onStreamMetadataLoaded with the captured item, and some errors store their URL in lastBadUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39491$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	final Audio39491 audio;

	Audio39491$TrackLoadCallback(Audio39491 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		audio.onStreamMetadataLoaded(item, metadata);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes record the URL. Any other error is ignored.
		if (errorCode == -3 || errorCode == -1) {
			// Later matches overwrite it.
			audio.lastBadUrl = url;
		}
	}
}
