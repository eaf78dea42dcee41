package com.dalvitix.dev11.englishaudiobiblenrsv;

final class TrackInfoFallbackRunnable implements Runnable {
	private final Audio39572 owner;
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio39572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.releaseTrackInfoDialog();

		owner.rebindService();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateFavs();
        
        owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
