/*
 * Builds the track info for the captured item from a TrackMetadata result. Title and description
 * come from the item, artist, album and year from the metadata, and Shoutcast is always blank.
 * clearTrackInfo runs before the assignments, updateTrackInfoViews after them, and
 * refreshTrackInfo only once showingTrackInfo is true.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Replaces dialog 3 with dialog 2 after filling the track info from the item and its metadata.
 */
final class Audio39506$TrackInfoMetadataCallback implements MetadataCallback {
    final Audio39506 audio; final AudioItem item;

    Audio39506$TrackInfoMetadataCallback(Audio39506 audio, AudioItem item) { this.audio = audio; this.item = item; }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;

        // Null metadata leaves artist, album and year as empty strings rather than null.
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

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();

        // Shown last, after every field and showingTrackInfo are set.
        audio.showDialog(2);

        // Uses the MediaMetadata label; the fallback logs the same action under an error label.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
