/*
 * Runnable that swaps dialog 3 for dialog 2 showing only the item's title and description, with
 * artist, album, year and shoutcast emptied, then logs an analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39549$TrackInfoFallback implements Runnable
{
	final Audio39549 owner;
	final AudioItem item;

	Audio39549$TrackInfoFallback(Audio39549 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as the null-metadata case in Audio39549$TrackMetadataCallback; only the analytics
		// label differs.
		owner.removeDialog(3);
		Audio39549.access$4500(owner);
		Audio39549.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio39549.access$4300(owner);
		// Set before showDialog(2), so anything reading it while dialog 2 is built sees true.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
