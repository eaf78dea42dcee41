/*
 * Clears the owner's stored strings and prepares the dialog elements before any new value is
 * written. The background is tinted only after all six fields are set.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the info dialog with only the item's title and description when its metadata could not be
 * read.
 */
final class Audio39478$TrackInfoErrorTask implements Runnable {
	final Audio39478 audio;
	final AudioItem item;


	Audio39478$TrackInfoErrorTask(Audio39478 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run() {
		//loading track info dialog
		audio.removeDialog(3);
		audio.clearTrackInfoStrings();
		audio.prepareDialogElements();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are written as empty strings after
		// clearTrackInfoStrings, so their values here do not depend on what that method leaves.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.tintDialogBackground();
		audio.showingTrackInfo = true;
		//track info dialog
		audio.showDialog(2);
		// This label keeps this path apart from the metadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
