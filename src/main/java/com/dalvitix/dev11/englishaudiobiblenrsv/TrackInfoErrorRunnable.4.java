package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Same fill as the metadata callback but with every metadata field blank. Title and description
 * still come from the item.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio39546 audio;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio39546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.updateTrackInfoVisibility();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
