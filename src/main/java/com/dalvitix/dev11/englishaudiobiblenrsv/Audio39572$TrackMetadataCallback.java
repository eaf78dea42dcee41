/*
 * Receives media metadata for one AudioItem and shows it in dialog 2. It clears the owner's
 * pending fetch, sets the six trackInfo fields from the item and the metadata, resets the scroll
 * position and logs a MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39572$TrackMetadataCallback implements MetadataCallback {
	private final Audio39572 owner;
	private final AudioItem item;
	
    Audio39572$TrackMetadataCallback(Audio39572 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
    
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed and the fetch ended before the fields are refilled and dialog 2
		// is shown.
		owner.removeDialog(3);
		
		owner.infoTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so nothing carries over from an earlier
		// track.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        // Scroll position returns to 0 for every item shown.
        owner.trackInfoScrollY = 0;
		
		// showingTrackInfo is set before showDialog(2) runs.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
