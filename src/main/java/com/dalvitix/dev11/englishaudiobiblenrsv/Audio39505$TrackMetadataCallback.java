/*
 * Fills the owner's track info fields from a TrackMetadata result for the captured item and opens
 * dialog 2. The order matters: clearTrackInfoViews runs before the fields are assigned,
 * updateTrackInfoHeader after them, and refreshTrackInfoViews only once showingTrackInfo is true.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39505$TrackMetadataCallback implements MetadataCallback {
	final Audio39505 outer;
	final AudioItem item;

	Audio39505$TrackMetadataCallback(Audio39505 audio39505, AudioItem audioitem) { outer = audio39505; item = audioitem; }
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown. Null metadata gives empty artist, album
		// and year, so no values from an earlier track remain.
		outer.removeDialog(3);
		outer.clearTrackInfoViews();
		outer.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always blank here, even when metadata is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoHeader();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
