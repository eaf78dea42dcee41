/*
 * Handles media metadata read for one AudioItem. It closes dialog 3, rebuilds the Audio39569
 * activity's trackInfo fields from the item and the metadata, refreshes the fields and visibility,
 * shows dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39569$TrackMetadataCallback
	implements MetadataCallback {

    final Audio39569 audio;
    final AudioItem item;

    /**
     * The previous track's state is cleared first, and missing metadata shows blank artist, album
     * and year instead of leftover values. Fields are filled before the refresh, and the flag is
     * set before visibility is refreshed.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
	audio.removeDialog(3);
	audio.clearTrackInfoState();
	audio.trackInfoTitle = item.title;
	if (metadata != null) {
	    audio.trackInfoArtist = metadata.artist;
	    audio.trackInfoAlbum = metadata.album;
	    audio.trackInfoYear = metadata.year;
	} else {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	}
	// The shoutcast field is blanked on every call, so no value from an earlier track remains on
	// this path.
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.refreshTrackInfoFields();
	audio.showingTrackInfo = true;
	audio.refreshTrackInfoVisibility();
	audio.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio39569$TrackMetadataCallback(final Audio39569 audio, final AudioItem item) {
	this.audio = audio;
	this.item = item;
    }
}
