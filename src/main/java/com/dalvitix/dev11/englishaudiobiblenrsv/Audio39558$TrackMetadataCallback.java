/*
 * Shows dialog 2 with track info once track metadata arrives for one AudioItem. The Audio39558
 * fields are cleared, then filled with the item's title and description plus the metadata's
 * artist, album and genre, while trackInfoComment is always blanked.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final  class Audio39558$TrackMetadataCallback implements MetadataCallback {
    final Audio39558 audio;
    final AudioItem item;

    Audio39558$TrackMetadataCallback(Audio39558 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title comes from the item even when metadata is present, so it never depends on the
        // metadata result.
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoGenre = metadata.genre;
        } else {
            // With no metadata these fields become empty strings, never null.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        // The flag is set after updateTrackInfo and before the refresh, so the view shows complete
        // info.
        audio.trackInfoReady = true;
        audio.refreshTrackView();
        audio.showDialog(2);
        // The MediaMetadata label tells this path apart from the fallback, which logs an error
        // label.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
