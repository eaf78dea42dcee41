/*
 * Runs on the Audio39563 once track metadata for one AudioItem is retrieved. After
 * clearTrackInfoDialog it writes the title and description from the item and the artist, album and
 * year from the metadata. It always blanks trackInfoShoutcast, pushes the fields with
 * updateTrackInfoViews and logs the MediaMetadata label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track info fields from retrieved metadata and shows dialog 2 after removing dialog 3.
 */
final class Audio39563$TrackMetadataCallback implements MetadataCallback {
    final Audio39563 audio;
    final AudioItem item;

    Audio39563$TrackMetadataCallback(Audio39563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onMetadataRetrieved(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        // The title is taken from the item even when metadata is present, so it never depends on
        // the metadata result.
        audio.trackInfoTitle = item.title;
        // Null metadata blanks these fields so values from an earlier track are not shown.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Here the flag is set before refreshTrackInfoState; Audio39563$TrackInfoFallback refreshes first.
        audio.trackInfoShowing = true;
        audio.refreshTrackInfoState();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
