/*
 * Runnable that opens dialog 2 for the captured item without metadata, after clearing
 * trackInfoTask and gettingTrackInfo and resetting trackInfoScrollY to 0.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Same fill as the metadata callback but with every metadata field blank. Title and description
 * still come from the item.
 */
final class Audio39546$TrackInfoFallback implements Runnable {
	final Audio39546 audio;
	final AudioItem item;

	Audio39546$TrackInfoFallback(Audio39546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Both references are nulled before the fields are set, as on the metadata path.
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Reset to 0 on every show, on both paths.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
