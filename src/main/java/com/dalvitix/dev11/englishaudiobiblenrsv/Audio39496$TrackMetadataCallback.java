/*
 * Callback for one AudioItem that fills the owner's track info from the item and the
 * TrackMetadata, replaces dialog 3 with dialog 2, and logs under MediaMetadata.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39496$TrackMetadataCallback
		implements MetadataCallback
{
	Audio39496$TrackMetadataCallback(Audio39496 audio39496, AudioItem item)
	{
		this.owner = audio39496;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio39496.access$4500(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from an earlier track never show.
		// The Shoutcast field is always cleared.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio39496.access$4300(owner);
		owner.showingTrackInfo = true;
		// access$4700 runs after showingTrackInfo is true, while access$4500 runs before any field
		// is set and access$4300 after all six are set.
		Audio39496.access$4700(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio39496 owner;
	final AudioItem item;
}
