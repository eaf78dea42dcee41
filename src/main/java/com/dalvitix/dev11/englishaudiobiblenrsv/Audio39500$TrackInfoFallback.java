/*
 * Runnable for one AudioItem that shows dialog 2 when metadata cannot be read. It uses the item's
 * title and description and empty strings for artist, album, year and Shoutcast.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39500$TrackInfoFallback implements Runnable {
	final Audio39500 owner;
	final AudioItem item;

	Audio39500$TrackInfoFallback(Audio39500 paramAudio39500, AudioItem paramAudioItem) {
		this.owner = paramAudio39500;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Same fallback as the metadata path, but with no metadata at all.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoFields();
		// Here the layout refreshes before the fields are set and before showingTrackInfo is true.
		this.owner.refreshTrackInfoLayout();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// updateTrackInfoViews runs only after all six fields are assigned, and the
		// AssetFileDescriptor label below tells this path apart in analytics.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
