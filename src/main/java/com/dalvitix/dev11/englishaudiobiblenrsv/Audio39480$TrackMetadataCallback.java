/*
 * Applies a finished metadata lookup for one item to the activity. Title and description come from
 * the item and artist, album and year from the metadata. The result is shown in dialog 2 with a
 * MediaMetadata-labelled event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39480$TrackMetadataCallback implements MetadataListener {
	final Audio39480 activity;
	final AudioItem audioItem;

	Audio39480$TrackMetadataCallback(final Audio39480 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata md) {
		// Track metadata lookup finished (md may be null)
		activity.removeDialog(3);
		activity.clearTrackInfoViews();
		activity.trackTitle = audioItem.title;
		if (md != null) {
			activity.trackArtist = md.artist;
			activity.trackAlbum = md.album;
			activity.trackYear = md.year;
		} else {
			// Without metadata, artist, album and year are blanked rather than kept from the
			// previous track.
			activity.trackArtist = activity.trackAlbum = activity.trackYear = "";
		}
		// Shoutcast is blanked on this path whether or not metadata arrived.
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		// applyTrackInfoText runs only once every field has been set.
		activity.applyTrackInfoText();
		// Record the fact that we are showing track info
		activity.showingTrackInfo = true;
		activity.showTrackInfoViews();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
