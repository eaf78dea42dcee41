/*
 * Callback for Audio39473 when tag reading finishes. After access$4500 it sets the trackInfo
 * fields from the track and the metadata, then runs access$4300 and marks the info as showing.
 * Finally it runs access$4700 and shows dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/** Shows the track info dialog once the track's metadata has been read */
final class Audio39473$TrackMetadataCallback implements MetadataCallback {
	final Audio39473 activity;
	final AudioItem track;
	
	Audio39473$TrackMetadataCallback(Audio39473 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onTrackMetadataLoaded(TrackMetadata metadata) {
		// Dismiss progress dialog
		activity.removeDialog(3);
		// Runs before every field assignment below, so none of them is overwritten by it.
		Audio39473.access$4500(activity);
		activity.trackInfoTitle = track.title;
		// Without metadata, the artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (metadata != null) {
			// Values inside non-null metadata are copied as they are, even when they are null.
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path never has Shoutcast info.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		Audio39473.access$4300(activity);
		activity.showingTrackInfo = true;
		// Runs after access$4300, the reverse of the fallback's order, where access$4700 comes
		// before the assignments.
		Audio39473.access$4700(activity);
		activity.showDialog(2);
		// The analytics label tells this path apart from the error path.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
