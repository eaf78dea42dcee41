/*
 * Metadata callback for one item that replaces dialog 3 with dialog 2 showing the track info.
 * resetTrackInfo runs before any field is written, and the analytics event is logged only after
 * showDialog(2) returns.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39556$TrackMetadataCallback implements MetadataCallback {

    final Audio39556 audio;
    final AudioItem item;

    Audio39556$TrackMetadataCallback(final Audio39556 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Title and description come from the item. Artist, album and year come from the metadata
        // and are blanked when it is null. The views are filled before showingTrackInfo is set and
        // updated after it.
        audio.removeDialog(3);
        Audio39556.resetTrackInfo(audio);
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
        // Shoutcast is blank whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39556.fillTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // updateTrackInfoViews is the only step that runs with showingTrackInfo already true
        // before the dialog opens.
        Audio39556.updateTrackInfoViews(audio);
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
