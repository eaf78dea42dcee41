/*
 * Turns a metadata result for one audio item into the owning activity's track info fields and then
 * shows dialog 2. The activity and item are captured at construction, so the callback always fills
 * the fields for the item it was built with.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the Track Info dialog once the metadata is available.
 */
final class Audio39501$TrackMetadataCallback implements com.dalvitix.dev11.englishaudiobiblenrsv.MetadataCallback {
	final Audio39501 outer;
	final AudioItem item;

	Audio39501$TrackMetadataCallback(final Audio39501 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Show the Track Info dialog with the data on it
	 */
	@Override
	public final void onMetadataReady(final TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio39501.access$4500(outer);
		outer.trackInfoTitle = item.title;
		// With no metadata, the fields become empty strings, so values from an earlier track are
		// not carried over.
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoGenre = trackMetadata.genre;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		// The comment field is blank on this path, whether or not metadata arrived.
		outer.trackInfoComment = "";
		// Title and description come from the item, not the metadata, so they are set even when
		// trackMetadata is null.
		outer.trackInfoDescription = item.description;

		Audio39501.access$4300(outer);
		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		outer.trackInfoShown = true;

		Audio39501.access$4700(outer);
		// showDialog runs only after every field is assigned, so the dialog is built from this
		// track's values.
		outer.showDialog(2);
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
