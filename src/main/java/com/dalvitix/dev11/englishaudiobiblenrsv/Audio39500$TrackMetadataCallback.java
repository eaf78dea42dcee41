/*
 * Callback for one AudioItem that fills the owner's track info from the item and the
 * TrackMetadata, which may be null, and replaces dialog 3 with dialog 2. clearTrackInfoFields runs
 * before any field is set, the Shoutcast field is always blanked, and the event is logged under
 * MediaMetadata after the dialog is shown.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39500$TrackMetadataCallback implements MetadataCallback {
	final Audio39500 owner;
	final AudioItem item;

	Audio39500$TrackMetadataCallback(Audio39500 paramAudio39500, AudioItem paramAudioItem) {
		this.owner = paramAudio39500;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata paramTrackMetadata) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoFields();
		this.owner.trackInfoTitle = this.item.title;
		// Null metadata blanks artist, album and year. Title and description always come from the
		// item.
		if (paramTrackMetadata != null) {
			// Values are copied as given, so a null artist, album or year inside non-null metadata
			// stays null.
			this.owner.trackInfoArtist = paramTrackMetadata.artist;
			this.owner.trackInfoAlbum = paramTrackMetadata.album;
			this.owner.trackInfoYear = paramTrackMetadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Fields are set before the views update, and showingTrackInfo before the layout refresh.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.refreshTrackInfoLayout();
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
