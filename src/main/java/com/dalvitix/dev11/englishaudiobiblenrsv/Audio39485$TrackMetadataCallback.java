package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track info fields and shows dialog 2. Null metadata blanks artist, album and year.
 */
final class Audio39485$TrackMetadataCallback implements MetadataListener {
	final Audio39485 this$0;
	final AudioItem item;
	
	Audio39485$TrackMetadataCallback(Audio39485 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata meta) {
		this$0.removeDialog(3);
		Audio39485.access$4500(this$0);
		
		// Title and description always come from the item, never from the metadata.
		this$0.trackInfoTitle = item.title;

		if (meta != null) {
			this$0.trackInfoArtist = meta.artist;
			this$0.trackInfoAlbum = meta.album;
			this$0.trackInfoYear = meta.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		Audio39485.access$4300(this$0);
		this$0.showingTrackInfo = true;
		Audio39485.access$4700(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
