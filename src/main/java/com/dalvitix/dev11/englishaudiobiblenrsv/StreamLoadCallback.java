/*
 * Passes stream metadata results to Audio39478: a successful load shows track info for the item,
 * and an error may keep the returned HTML.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class StreamLoadCallback implements StreamMetadataLoader.LoadCallback {
	final Audio39478 audio;
	final AudioItem item;


	StreamLoadCallback(Audio39478 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(this.item, metadata);
	}


	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if (errorCode == -3 ||
			errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
