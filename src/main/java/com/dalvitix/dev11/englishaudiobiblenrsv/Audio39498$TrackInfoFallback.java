/*
 * Runnable for one AudioItem that fills the track info from the item alone, with artist, album,
 * year and Shoutcast empty, and then shows dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the track info dialog with only the title and description, and logs the
 * AssetFileDescriptor error as the source.
 */
final class Audio39498$TrackInfoFallback
	implements Runnable
{
	final Audio39498 activity;
	final AudioItem item;

	Audio39498$TrackInfoFallback(Audio39498 parent, AudioItem trackItem) {
		activity = parent;
		item = trackItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// resetTrackInfoState and prepareTrackInfoDialog both run before the fields are set, and
		// updateTrackInfoViews runs only after all six are assigned.
		Audio39498.resetTrackInfoState(activity);
		Audio39498.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio39498.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// log behavior
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}	
}
