/*
 * Callback from the tag read for Audio39471. It fills the track fields for the captured item, runs
 * prepareTrackInfo, marks the info as showing, runs refreshTrackInfo and shows dialog 2 with a
 * MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39471$TrackMetadataCallback implements MetadataCallback {
	final Audio39471 audio;
	final AudioItem item;
	
	Audio39471$TrackMetadataCallback(Audio39471 como, AudioItem xitem) {
		audio = como; item = xitem;
	}

	@Override
	public final void onMetadata(TrackMetadata md) {
		audio.removeDialog(3);
		// Cleared first so fields from a previous track never carry over.
		Audio39471.clearTrackInfoState(audio);
		audio.trackTitle = item.title;
		// Missing metadata shows empty strings rather than nulls.
		if(md == null) {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		} else {
			audio.trackArtist = md.artist;
			audio.trackAlbum = md.album;
			audio.trackYear = md.year;			
		}
		// Tag reads never supply Shoutcast text, so this field is always blank here.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Must follow the field assignments, since it works from them.
		Audio39471.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		// refreshTrackInfo comes after prepareTrackInfo here, but before the field assignments in
		// the fallback.
		Audio39471.refreshTrackInfo(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
