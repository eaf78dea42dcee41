/*
 * Implements MediaMetadataExtractor.LoadCallback for one Audio39473 track. Loaded metadata goes
 * with that track to access$2900, and errors may set lastBadHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/** Receives the stream metadata of a track, or the error that kept it from being loaded */
final class Audio39473$TrackLoadCallback implements MediaMetadataExtractor.LoadCallback {
	final Audio39473 activity;
	final AudioItem track;
	
	Audio39473$TrackLoadCallback(Audio39473 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		// The track comes from a final field, so results always match the track this callback was
		// built for.
		Audio39473.access$2900(activity, track, metadata);
	}
	
	@Override
	public final void onMetadataError(String badHtml, int errorCode) {
		// Keep the returned HTML for these error codes
		if (errorCode == -3 || errorCode == -1) {
			// HTML is kept only for codes -3 and -1; any other code leaves lastBadHtml as it was.
			activity.lastBadHtml = badHtml;
		}
	}
}
