/*
 * Runnable for Audio39491, used when an item's metadata can't be read. It calls
 * clearPendingTrackInfo and updateControls and writes the track fields from the item. It then
 * calls prepareTrackInfoDialog, opens dialog 2 and logs analytics.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39491$TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio39491 audio;

	Audio39491$TrackInfoFallback(Audio39491 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.updateControls();
		audio.trackInfoTitle = item.title;
		// Fields from an earlier track are cleared, so only the title and description show.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// prepareTrackInfoDialog runs only after all six fields are set.
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
