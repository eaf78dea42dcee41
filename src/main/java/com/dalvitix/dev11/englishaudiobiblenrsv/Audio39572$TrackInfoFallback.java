/*
 * Runnable that ends the owner's pending track info fetch and opens dialog 2 for one item. Only
 * the item's title and description are shown, and the scroll position is reset.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39572$TrackInfoFallback implements Runnable {
	private final Audio39572 owner;
	private final AudioItem item;
	
	Audio39572$TrackInfoFallback(Audio39572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		// Both are cleared before the fields change, as the metadata callback also does.
		owner.infoTask = null;
		owner.pendingItem = null;

		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each newly shown item starts from scroll position 0.
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
