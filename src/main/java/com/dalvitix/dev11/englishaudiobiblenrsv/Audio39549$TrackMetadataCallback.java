/*
 * Metadata callback that rebuilds the owner's track info fields for one item, then opens dialog 2.
 * Title and description always come from the item, artist, album and year from the metadata when
 * present, and shoutcast is always emptied.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39549$TrackMetadataCallback implements MetadataCallback
{
	final Audio39549 owner;
	final AudioItem item;

	Audio39549$TrackMetadataCallback(Audio39549 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata trackMetadata)
	{
		// Dialog 3 is removed before dialog 2 opens.
		owner.removeDialog(3);
		Audio39549.access$4500(owner);
		owner.trackInfoTitle = item.title;

		// Without metadata, artist, album and year are emptied, so values from an earlier track do
		// not show.
		if (trackMetadata != null)
		{
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio39549.access$4300(owner);
		// Set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		// access$4700 runs here after the fields and the flag are set, whereas
		// Audio39549$TrackInfoFallback calls it before any field is written.
		Audio39549.access$4700(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
