/*
 * Fills the owner's track info from a TrackMetadata result for the captured item and opens dialog
 * 2. trackInfoTask and gettingTrackInfo are nulled first. Artist, album and year come from the
 * metadata, Shoutcast stays blank, and trackInfoScrollY returns to 0 before showingTrackInfo is
 * set.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Title and description always come from the item. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audio39546$TrackMetadataCallback implements MetadataCallback {
	final Audio39546 audio;
	final AudioItem item;

	Audio39546$TrackMetadataCallback(Audio39546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so the previous track's values are not left
		// in place.
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// showDialog(2) comes after every field and the flag are set.
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
