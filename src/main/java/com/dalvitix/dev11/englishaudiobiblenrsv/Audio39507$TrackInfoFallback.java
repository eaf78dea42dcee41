/*
 * Runnable that opens dialog 2 for the captured item when its metadata cannot be read. Unlike the
 * metadata callback, showErrorDialog runs right after enableSlidingDrawer, before any field is
 * assigned, and animateTrackInfo follows the assignments.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39507$TrackInfoFallback implements Runnable {
	final Audio39507 owner;
	final AudioItem item;
	
	Audio39507$TrackInfoFallback(Audio39507 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same screen update as with metadata, but every metadata field is blank and the error
		// dialog is shown before dialog 2.
		owner.removeDialog(3);
		owner.enableSlidingDrawer();
		owner.showErrorDialog();
		
		// Update screen
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.animateTrackInfo();
		// Set before showDialog(2) on both paths.
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
