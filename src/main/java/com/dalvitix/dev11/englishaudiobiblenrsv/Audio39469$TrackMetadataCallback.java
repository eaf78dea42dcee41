/*
 * Callback from the tag read for Audio39469. It copies tagArtist, tagAlbum and tagYear into the
 * shared trackInfo fields, then refreshes the views, prepares the dialog and shows dialog 2 with a
 * MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Removes dialog 3, then fills the track info fields before dialog 2 is shown.
 */
final class Audio39469$TrackMetadataCallback implements MetadataCallback {
	
	final Audio39469 owner;
	final AudioItem item;
	
	Audio39469$TrackMetadataCallback(Audio39469 activity, AudioItem audioItem) {
		owner = activity;
		item  = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		// The reset comes before every assignment, so it does not undo them.
		owner.resetTrackInfoFields();

		owner.trackInfoTitle = item.title;
		// Metadata may be null; the tag fields are then blanked so values from an earlier track
		// don't show.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.tagArtist;
			owner.trackInfoAlbum  = trackMetadata.tagAlbum;
			owner.trackInfoYear   = trackMetadata.tagYear;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear   = "";			
		}
		// Tag reads supply no Shoutcast text, so this field is blanked.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The dialog is prepared after updateTrackInfoViews, the reverse of the fallback's order.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
