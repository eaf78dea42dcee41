/*
 * Fallback Runnable for one item when metadata cannot be read; it logs the Error
 * (AssetFileDescriptor) label, which tells it apart from the metadata path in analytics.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39552$TrackInfoFallback implements Runnable
{
	final Audio39552 owner;
	final AudioItem item;

	Audio39552$TrackInfoFallback(Audio39552 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This fallback shows only the item's title and description, with every other field blank,
		// then opens dialog 2.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// refreshTrackInfoView runs here before the fields are set, but after them in
		// Audio39552$TrackMetadataCallback.
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
