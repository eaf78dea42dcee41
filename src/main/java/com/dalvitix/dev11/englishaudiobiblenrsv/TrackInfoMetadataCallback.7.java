package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Title and description always come from the item. Dialog 3 is removed before dialog 2 is shown.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio39546 audio;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio39546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// Null metadata blanks artist, album and year so the previous track's values are not left
		// in place.
		if(metadata != null) {
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackYear = metadata.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoVisibility();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
