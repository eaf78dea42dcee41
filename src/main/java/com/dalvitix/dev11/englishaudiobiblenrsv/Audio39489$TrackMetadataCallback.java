/*
 * MetadataCallback for one Audio39489 and AudioItem. It writes the activity's track fields
 * directly rather than through helper methods, then opens dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39489$TrackMetadataCallback implements MetadataCallback {
    final Audio39489 audio;
    final AudioItem item;

    Audio39489$TrackMetadataCallback(Audio39489 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 and stops loading before dialog 2 opens with the new values.
        audio.removeDialog(3);
        // infoTask and trackInfoItem are both set to null before the fields are written.
        audio.infoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year; title and description always come from the
        // item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // A fresh result always opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
