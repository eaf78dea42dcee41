/*
 * TrackInfoTask listener for one item: it passes that item and the metadata, which may be null, to
 * showTrackInfo.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39546$TrackLoadCallback implements TrackInfoTask.Listener {
	final Audio39546 audio;
	final AudioItem item;

	Audio39546$TrackLoadCallback(Audio39546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		// Only a page that is not a valid 7.html records the URL in lastBad7Html.
		if(metadata == null) audio.lastBad7Html = item.uri;
		// showTrackInfo runs whether or not metadata is null.
		audio.showTrackInfo(item, metadata);
	}
}
