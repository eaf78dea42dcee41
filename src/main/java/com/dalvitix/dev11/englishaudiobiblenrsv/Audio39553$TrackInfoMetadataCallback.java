/*
 * Metadata callback for one item. It removes dialog 3, clears the owner's track info, writes title
 * and description from the item and artist, album and year from the metadata or blank, then calls
 * updateTrackInfoFields, sets showingTrackInfo, calls prepareTrackInfoDialog and shows dialog 2,
 * logging the MediaMetadata label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track info fields from the received metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio39553$TrackInfoMetadataCallback implements MetadataCallback {
    Audio39553$TrackInfoMetadataCallback(Audio39553 audioPlayer, AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override public final void onMetadataReceived(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year left blank.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            // No metadata
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after showingTrackInfo is true and every field is set; the
        // fallback calls it before any field is written.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    private final Audio39553 owner;
    private final AudioItem item;
}
