/*
 * Callback that turns TrackMetadata for one AudioItem into the owner's track info fields and swaps
 * dialog 3 for dialog 2. Title and description always come from the item, and artist, album and
 * year come from the metadata when it is present. The views are then filled, the flag set, the
 * views refreshed and the event logged under MediaMetadata.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows track info for one item from the metadata returned for it.
 */
final class Audio39493$TrackInfoMetadataCallback implements MetadataCallback {
	final Audio39493 owner;
	final AudioItem item;
	
	Audio39493$TrackInfoMetadataCallback(Audio39493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
    	Audio39493.resetTrackInfoViews(owner);
    	
    	owner.trackInfoTitle = item.title;
    	// Null metadata clears artist, album and year rather than keeping values from an earlier
    	// item.
    	if (metadata != null) {
    		// Values are copied as given, so a null artist, album or year inside non-null metadata
    		// stays null.
    		owner.trackInfoArtist = metadata.artist;
    		owner.trackInfoAlbum = metadata.album;
    		owner.trackInfoYear = metadata.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	// Always cleared on this path.
    	owner.trackInfoShoutcast = "";
    	
    	owner.trackInfoDescription = item.description;
    	
    	Audio39493.fillTrackInfoViews(owner);
    	owner.showingTrackInfo = true;
    	// Here refreshTrackInfoViews runs after showingTrackInfo is true, whereas the fallback
    	// runnable calls it before any field is set.
    	Audio39493.refreshTrackInfoViews(owner);
    	
    	// Dialog 3 is removed at the start and dialog 2 is shown only after the fields are set.
    	owner.showDialog(2);
    	
    	Analytics.trackEvent("Audio",
    		"Show Track Info",
    		"MediaMetadata");
	}
}
