package com.dalvitix.dev11.englishaudiobiblenrsv;

final class TrackInfoMetadataCallback implements MetadataCallback {
	private final Audio39572 owner;
	private final AudioItem item;
	
    TrackInfoMetadataCallback(Audio39572 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
    
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed and the old dialog released before the fields are refilled and
		// dialog 2 is shown.
		owner.removeDialog(3);
		
		owner.releaseTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so nothing carries over from an earlier
		// track.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.updateFavs();
		
		owner.showingTrackInfo = true;
		owner.rebindService();
		owner.showDialog(2);
		
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
