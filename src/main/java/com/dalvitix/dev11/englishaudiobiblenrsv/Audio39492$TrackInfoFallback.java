/*
 * Runnable for Audio39492, used when metadata can't be read. After resetTrackInfo and
 * showTrackInfoViews it writes the six track fields and calls updateTrackInfoViews. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39492$TrackInfoFallback implements Runnable {
	final Audio39492 owner;
	final AudioItem item;
	
	Audio39492$TrackInfoFallback(Audio39492 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This fallback has no metadata: only title and description come from the item, and every
		// other field is blanked.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.showTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The error label keeps this path separate from the MediaMetadata one in analytics.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
