/*
 * Runs when the tags of a local track have been read. It fills the Audio39476 screen's track-info
 * fields from the AudioItem's title and description and from the tags, then removes dialog 3,
 * shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class LocalInfoDelegate implements MetadataCallback {

    final Audio39476 audio;
    final AudioItem item;

    LocalInfoDelegate(Audio39476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);

        // Clearing infoTask and pendingAudioItem marks the lookup as finished on the screen.
        audio.infoTask = null;
        audio.pendingAudioItem = null;
        audio.trackInfoTitle = item.title;
        // Every field is assigned here, and null metadata leaves artist, album and year blank.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // A local track has no stream status, so the Shoutcast field is emptied, and the scroll is
        // reset so the dialog opens at the top.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
