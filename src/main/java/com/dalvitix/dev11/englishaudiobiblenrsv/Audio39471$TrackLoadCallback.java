/*
 * Links a MetadataTask load to Audio39471. On success, the item and metadata go to
 * onMetadataLoaded; a qualifying error stores its URL in lastInvalidUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39471$TrackLoadCallback implements MetadataTask.LoadCallback {
	final Audio39471 audio;
	final AudioItem item;
	
	Audio39471$TrackLoadCallback(Audio39471 como, AudioItem xitem) {
		audio = como; item = xitem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		Audio39471.onMetadataLoaded(audio, item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL; all other error codes are ignored.
		if(code == -3 || code == -1) {
			audio.lastInvalidUrl = url;
		}
	}
}
