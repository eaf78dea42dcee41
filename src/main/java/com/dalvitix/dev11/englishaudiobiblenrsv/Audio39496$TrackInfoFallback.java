/*
 * Runnable for one AudioItem that shows dialog 2 when metadata is unavailable. Title and
 * description come from the item, the other four fields become empty strings, and the
 * AssetFileDescriptor label is logged.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39496$TrackInfoFallback
		implements Runnable
{
	Audio39496$TrackInfoFallback(Audio39496 audio39496, AudioItem item)
	{
		this.owner = audio39496;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio39496.access$4500(owner);
		Audio39496.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio39496.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio39496 owner;
	final AudioItem item;
}
