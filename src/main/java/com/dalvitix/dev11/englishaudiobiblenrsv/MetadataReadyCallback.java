/*
 * Fills the track info fields of an Audio39478 from loaded metadata for one item, then swaps the
 * loading dialog for the track info dialog and logs an analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class MetadataReadyCallback implements MetadataCallback {
	final Audio39478 audio;
	final AudioItem item;


	MetadataReadyCallback(Audio39478 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onMetadataReady(TrackMetadata metadata) {
		//loading track info dialog
		audio.removeDialog(3);

		// Clearing first means every field not set below keeps its cleared value; a null metadata
		// leaves artist, album and year as empty strings.
		audio.clearTrackInfoStrings();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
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
		audio.tintDialogBackground();
		audio.showingTrackInfo = true;
		// All fields are set before this call and before showDialog.
		audio.prepareDialogElements();
		//track info dialog
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
