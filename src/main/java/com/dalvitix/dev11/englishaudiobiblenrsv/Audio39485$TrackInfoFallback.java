package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
* Shows the basic track info of an AudioItem when its metadata couldn't be read.
*/
final class Audio39485$TrackInfoFallback implements Runnable {
	final Audio39485 this$0;
	final AudioItem item;

	Audio39485$TrackInfoFallback(Audio39485 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio39485.access$4500(this$0);
		Audio39485.access$4700(this$0);
		// Fills the same fields as Audio39485$TrackMetadataCallback, but artist, album and year are always empty.
		// Title and description come from the item.
		this$0.trackInfoTitle = item.title;

		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		Audio39485.access$4300(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
