/*
 * Runs when track metadata cannot be read and shows dialog 2 on the Audio39559 using only the
 * AudioItem, logging the AssetFileDescriptor error label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39559$TrackInfoFallback implements Runnable {
	final Audio39559 outer;
	final AudioItem item;

	Audio39559$TrackInfoFallback(Audio39559 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same dialog as the metadata path, but only the item's name and duration are filled in.
		// Title, album and artist are blanked.
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoLoading();
		// prepareTrackInfoDialog runs here before any field is set, while the metadata path calls
		// it after setting trackInfoShown.
		this.outer.prepareTrackInfoDialog();
		this.outer.trackName = this.item.title;
		this.outer.trackTitle = "";
		this.outer.trackAlbum = "";
		this.outer.trackArtist = "";
		// trackTime is blanked on both this path and the metadata path.
		this.outer.trackTime = "";
		this.outer.trackDuration = this.item.duration;
		this.outer.refreshTrackInfo();
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
