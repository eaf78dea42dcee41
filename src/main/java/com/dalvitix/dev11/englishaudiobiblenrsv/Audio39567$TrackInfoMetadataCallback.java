/*
 * Fills the Audio39567 track info from retrieved metadata for one AudioItem and shows dialog 2.
 * After resetTrackInfoState, the item supplies the title and description and the metadata supplies
 * artist, album and year. trackInfoShoutcast is always blanked, and the event is logged with the
 * MediaMetadata label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39567$TrackInfoMetadataCallback implements MetadataCallback {
    final Audio39567 audio;
    final AudioItem item;

    Audio39567$TrackInfoMetadataCallback(Audio39567 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // The title comes from the item even when metadata is present, so it never depends on the
        // metadata result.
        audio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year empty rather than null.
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
        audio.trackInfoDescription = this.item.description;
        // The fields are applied before the flag is set and the views are refreshed.
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
