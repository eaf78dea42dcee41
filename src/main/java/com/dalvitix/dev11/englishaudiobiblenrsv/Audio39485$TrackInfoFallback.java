/*
 * Runnable for one Audio39485 and AudioItem. It closes dialog 3 and calls access$4500 and
 * access$4700. It then fills the shared track info fields from the item, leaving artist, album,
 * year and Shoutcast blank. Last, it shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
* Shows the basic track info of an AudioItem when its metadata couldn't be read.
*/
final class Audio39485$TrackInfoFallback implements Runnable {
	final Audio39485 activity;
	final AudioItem item;

	Audio39485$TrackInfoFallback(Audio39485 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio39485.access$4500(activity);
		Audio39485.access$4700(activity);
		// Fills the same fields as Audio39485$TrackMetadataCallback, but artist, album and year are always empty.
		// Title and description come from the item.
		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// access$4300 runs only after all six fields hold this item's values.
		Audio39485.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
