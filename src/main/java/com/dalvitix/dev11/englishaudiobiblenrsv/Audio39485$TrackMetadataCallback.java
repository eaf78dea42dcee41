/*
 * Runs the metadata path for one Audio39485 and AudioItem. Dialog 3 is removed first, then come
 * access$4500, the field writes, access$4300, the showingTrackInfo flag and access$4700. Dialog 2
 * and the analytics event come last.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track info fields and shows dialog 2. Null metadata blanks artist, album and year.
 */
final class Audio39485$TrackMetadataCallback implements MetadataListener {
	final Audio39485 activity;
	final AudioItem item;
	
	Audio39485$TrackMetadataCallback(Audio39485 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata meta) {
		activity.removeDialog(3);
		Audio39485.access$4500(activity);
		
		// Title and description always come from the item, never from the metadata.
		activity.trackInfoTitle = item.title;

		if (meta != null) {
			// Values are copied as given, so a non-null TrackMetadata with null members leaves
			// these fields null.
			activity.trackInfoArtist = meta.artist;
			activity.trackInfoAlbum = meta.album;
			activity.trackInfoYear = meta.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Shoutcast is blanked on this path whatever the metadata holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio39485.access$4300(activity);
		activity.showingTrackInfo = true;
		Audio39485.access$4700(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
