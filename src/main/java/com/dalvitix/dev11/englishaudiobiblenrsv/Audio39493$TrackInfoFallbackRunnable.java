/*
 * Runnable that swaps dialog 3 for dialog 2 for one AudioItem. Title and description come from the
 * item, while artist, album, year and Shoutcast are blanked; the views are filled and the error
 * label is logged.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows track info with only title and description. Every metadata field is empty here.
 */
final class Audio39493$TrackInfoFallbackRunnable implements Runnable {
	final Audio39493 owner;
	final AudioItem item;
	
	Audio39493$TrackInfoFallbackRunnable(Audio39493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio39493.resetTrackInfoViews(owner);
    	Audio39493.refreshTrackInfoViews(owner);
    	
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	// fillTrackInfoViews runs only after all six fields are assigned, while the reset and
    	// refresh calls above run before any field changes.
    	Audio39493.fillTrackInfoViews(owner);
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    	
    	// The label tells this path apart from the metadata path in analytics.
    	Analytics.trackEvent("Audio",
        	"Show Track Info",
        	"Error (AssetFileDescriptor)");
	}
}
