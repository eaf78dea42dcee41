/*
 * Fills the owner's track info fields for the captured item from a TrackMetadata result and opens
 * dialog 2. enableSlidingDrawer runs before the assignments and animateTrackInfo after them.
 * showErrorDialog runs only once showingTrackInfo is true, right before showDialog(2).
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39507$TrackMetadataCallback implements MetadataCallback {
	final Audio39507 owner;
	final AudioItem item;
	
	Audio39507$TrackMetadataCallback(Audio39507 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed first. Null metadata blanks the artist, album and year so values
		// from an earlier track do not remain.
		owner.removeDialog(3);

		owner.enableSlidingDrawer();
		
		// Update screen
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blank on this path whether or not metadata arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.animateTrackInfo();
		owner.showingTrackInfo = true;
		
		owner.showErrorDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
