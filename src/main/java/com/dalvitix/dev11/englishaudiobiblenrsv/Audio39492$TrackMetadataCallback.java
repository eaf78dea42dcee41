/*
 * MetadataCallback for one Audio39492 and AudioItem. It closes dialog 3, calls resetTrackInfo and
 * writes the six track fields. It then refreshes and shows the track info views, opens dialog 2
 * and logs a MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39492$TrackMetadataCallback implements MetadataCallback {
	final Audio39492 owner;
	final AudioItem item;
	
	Audio39492$TrackMetadataCallback(Audio39492 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		
		// Null metadata blanks artist, album and year so nothing from an earlier track remains.
		if (metadata != null) {
			// Non-null metadata is copied as given, so its null members stay null.
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// Shoutcast is blank on this path regardless of the metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showTrackInfoViews();
		
		// Fields and views are filled before dialog 2 is shown.
		owner.showDialog(2);
		
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
