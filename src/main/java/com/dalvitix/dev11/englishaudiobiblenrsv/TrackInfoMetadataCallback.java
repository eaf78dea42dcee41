package com.dalvitix.dev11.englishaudiobiblenrsv;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final Audio39476 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio39476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);

        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Every field is assigned here, and null metadata leaves artist, album and year blank. The
        // layout is reset only after the fields and refresh.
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
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoLayout();
        audio.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
