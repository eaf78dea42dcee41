/*
 * MetadataCallback for one Audio39491 and AudioItem. It writes the activity's shared track info
 * fields, then opens dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39491$TrackMetadataCallback implements MetadataCallback {
	final AudioItem item;
	final Audio39491 audio;

	Audio39491$TrackMetadataCallback(Audio39491 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed and pending info cleared before the fields are filled and dialog 2
		// is shown.
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always blank and description always comes from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		// Here updateControls runs after showingTrackInfo is set, whereas the fallback calls it
		// before any field write.
		audio.updateControls();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
