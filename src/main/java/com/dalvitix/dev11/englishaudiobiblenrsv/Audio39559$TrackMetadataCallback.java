/*
 * Shows dialog 2 with track info for one AudioItem once track metadata is retrieved. trackName and
 * trackDuration always come from the item, title, album and artist come from the metadata when it
 * is present, and trackTime is always blanked. The event is logged with the MediaMetadata label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39559$TrackMetadataCallback implements MetadataCallback {
	final Audio39559 outer;
	final AudioItem item;

	Audio39559$TrackMetadataCallback(Audio39559 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata) {
		this.outer.removeDialog(3);
		// stopTrackInfoLoading runs before any field is written, as it does in the fallback.
		this.outer.stopTrackInfoLoading();
		this.outer.trackName = this.item.title;
		// Null metadata blanks the title, album and artist, so no values from an earlier track
		// remain.
		if (metadata != null) {
			this.outer.trackTitle = metadata.title;
			this.outer.trackAlbum = metadata.album;
			this.outer.trackArtist = metadata.artist;
		} else {
			this.outer.trackTitle = "";
			this.outer.trackAlbum = "";
			this.outer.trackArtist = "";
		}
		this.outer.trackTime = "";
		this.outer.trackDuration = this.item.duration;
		this.outer.refreshTrackInfo();
		// Set before the dialog is shown.
		this.outer.trackInfoShown = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
