/*
 * Fills the Audio39570 activity's trackInfo fields from one item and its media metadata, refreshes
 * them, shows dialog 2 and logs a MediaMetadata event. clearTrackInfo runs before any field is
 * assigned, so it cannot undo the values set here.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39570$TrackMetadataCallback implements MetadataCallback {

	@Override
	public final void onTrackMetadata(TrackMetadata track) {
		outer.removeDialog(3);
		Audio39570.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;

		// A null track still shows the dialog, with title and description only and empty artist,
		// album and year.
		if(track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Always cleared on this path because the values come from media metadata, not a stream.
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		Audio39570.refreshTrackInfo(outer);
		outer.showingTrackInfo = true;
		// hideTrackInfo runs only after showingTrackInfo is true and the fields are refreshed.
		Audio39570.hideTrackInfo(outer);
		outer.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	Audio39570$TrackMetadataCallback(Audio39570 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final AudioItem item;
	final Audio39570 outer;
}
