/*
 * Runnable for Audio39473 that removes dialog 3 and runs access$4500 and access$4700. It sets the
 * title and description from the track and blanks the other fields, runs access$4300, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/** Shows the track info dialog without metadata when the metadata could not be read */
final class Audio39473$TrackInfoFallback implements Runnable {
	final Audio39473 activity;
	final AudioItem track;
	
	Audio39473$TrackInfoFallback(Audio39473 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void run() {
		// Same dialog as the metadata path, but with every metadata field blank; the analytics
		// label marks the failure.
		activity.removeDialog(3);
		Audio39473.access$4500(activity);
		Audio39473.access$4700(activity);
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		// Follows every assignment, as it does in the metadata callback.
		Audio39473.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
