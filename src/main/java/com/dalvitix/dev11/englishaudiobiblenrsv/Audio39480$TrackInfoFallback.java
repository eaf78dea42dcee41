/*
 * Fills the activity's track-info fields from one item alone and applies the text. It then marks
 * track info as showing and opens dialog 2, logging the event under an error label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39480$TrackInfoFallback implements Runnable {
	final Audio39480 activity;
	final AudioItem audioItem;

	Audio39480$TrackInfoFallback(final Audio39480 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description, blanking every metadata field. Unlike
		// the metadata path, the views are shown before the text is applied.
		activity.removeDialog(3);
		activity.clearTrackInfoViews();
		activity.showTrackInfoViews();
		activity.trackTitle = audioItem.title;
		// One chained assignment sets artist, album, year and shoutcast to the same empty string.
		activity.trackArtist = activity.trackAlbum = activity.trackYear = activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		activity.applyTrackInfoText();
		// Finally, record the fact that we are showing track info
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
