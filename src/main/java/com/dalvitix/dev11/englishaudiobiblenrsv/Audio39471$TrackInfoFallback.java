/*
 * Runnable for Audio39471 that removes dialog 3 and runs clearTrackInfoState and refreshTrackInfo.
 * It then fills the track fields from the item with blank tags, runs prepareTrackInfo and shows
 * dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39471$TrackInfoFallback implements Runnable {
	final Audio39471 audio;
	final AudioItem item;
	
	Audio39471$TrackInfoFallback(Audio39471 como, AudioItem xitem) {
		audio = como; item = xitem;
	}

	@Override
	public final void run() {
		// Used when metadata can't be read: shows only the item's title and description.
		audio.removeDialog(3);
		Audio39471.clearTrackInfoState(audio);
		Audio39471.refreshTrackInfo(audio);
		audio.trackTitle = item.title;
		// Cleared explicitly so no metadata from an earlier track remains.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Runs after the assignments, so it sees this item's values.
		Audio39471.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
