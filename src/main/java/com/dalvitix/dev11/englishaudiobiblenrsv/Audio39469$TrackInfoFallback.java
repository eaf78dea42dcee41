/*
 * Runnable for Audio39469 that removes dialog 3, resets the fields and prepares the dialog. It
 * then assigns the fields from the item, refreshes the views, shows dialog 2 and logs the error
 * label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fallback that shows dialog 2 with only the item's title and description and every tag field
 * blank.
 */
final class Audio39469$TrackInfoFallback implements Runnable {
	
	final Audio39469 owner;
	final AudioItem item;
	
	Audio39469$TrackInfoFallback(Audio39469 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Comes after the field assignments, so the views show this item.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
