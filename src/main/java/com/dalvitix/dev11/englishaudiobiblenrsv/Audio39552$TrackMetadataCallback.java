/*
 * Metadata callback that fills the owner's track info for one item and opens dialog 2.
 * clearTrackInfo runs before any field is written, then prepareTrackInfoView, showingTrackInfo and
 * refreshTrackInfoView follow in that order, unlike the fallback, which refreshes right after
 * clearing.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39552$TrackMetadataCallback implements MetadataCallback
{
	final Audio39552 owner;
	final AudioItem item;

	Audio39552$TrackMetadataCallback(Audio39552 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata trackMetadata)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown. Null metadata
		// leaves artist, album and year blank.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackMetadata != null)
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
		// Shoutcast is blank on every path in this class, metadata or not.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
