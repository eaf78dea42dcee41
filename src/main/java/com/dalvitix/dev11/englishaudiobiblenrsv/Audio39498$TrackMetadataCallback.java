/*
 * Callback for one AudioItem that replaces dialog 3 with dialog 2 once TrackMetadata, possibly
 * null, arrives. Title and description always come from the item, and the Shoutcast field is
 * always blanked. Unlike the fallback runnable, prepareTrackInfoDialog runs here after
 * showingTrackInfo is true, just before showDialog(2).
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows track info once the track's media metadata has been read.
 */
final class Audio39498$TrackMetadataCallback
	implements MetadataCallback
{
	final Audio39498 activity;
	final AudioItem item;

	Audio39498$TrackMetadataCallback(Audio39498 parent, AudioItem trackItem) {
		activity = parent;
		item = trackItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		// Track info state is reset before new values are assigned, so nothing from an earlier
		// track carries over.
		Audio39498.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// When metadata is null, the dialog still opens, with artist, album and year left blank.
		if (metadata != null) {
			// Values are copied as given, so a null artist, album or year in non-null metadata
			// stays null.
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio39498.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio39498.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
		// log behavior
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
