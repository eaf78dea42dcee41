/*
 * Fills the owner's track info fields for one captured track from its metadata, then marks the
 * info as shown, shows the panel and opens dialog 2. The calls keep a fixed order: remove dialog
 * 3, reset, assign the fields, fillTrackInfo, set the flag, show the panel, show the dialog.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track info panel for one track from its media metadata.
 */
final class Audio39502$TrackInfoMetadataCallback implements MetadataCallback {
    final Audio39502 owner;    
    final AudioItem track;
    
    Audio39502$TrackInfoMetadataCallback(Audio39502 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
 
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        // Reset first, then every field is reassigned. Null metadata leaves the artist, album and
        // year blank rather than showing values from an earlier track.
        owner.resetTrackInfo();
        owner.trackInfoTitle = track.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on every call, with or without metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.fillTrackInfo();
        owner.showingTrackInfo = true;
        owner.showTrackInfoPanel();
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
