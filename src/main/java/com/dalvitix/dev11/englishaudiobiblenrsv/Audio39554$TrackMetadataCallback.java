/*
 * Metadata callback for one item that rebuilds the track info and opens dialog 2. After
 * clearTrackInfo, title and description come from the item, artist, album and year from the
 * metadata or blank, and shoutcast is always blank; updateTrackInfoViews, showingTrackInfo and
 * refreshTrackInfoDialog follow in that order.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39554$TrackMetadataCallback implements MetadataCallback {
    final Audio39554 audio;
    final AudioItem item;

    Audio39554$TrackMetadataCallback(Audio39554 audio39554, AudioItem audioItem) {
        audio = audio39554;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        // Refreshed only after every field and the flag are set, unlike the fallback, which
        // refreshes right after clearing.
        audio.refreshTrackInfoDialog();

        // Build dialog
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
