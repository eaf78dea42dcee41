/*
 * Copies a TrackMetadata result for the captured item into the owner's track fields and opens
 * dialog 2. resetTrackInfo comes before the assignments and updateTrackInfoViews after them.
 * refreshTrackInfoState runs last before showDialog(2), unlike the fallback, where it runs before
 * the fields.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39547$TrackInfoMetadataCallback implements MetadataCallback {
    final Audio39547 owner;
    final AudioItem item;
    Audio39547$TrackInfoMetadataCallback (Audio39547 ownerref, AudioItem itemref) {
        owner = ownerref;
        item = itemref;
    }
    @Override
    public final void onTrackMetadata (TrackMetadata metadata) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // When metadata is null, artist, album and year are blanked so values from an earlier
        // track do not remain.
        if (metadata!=null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // trackShoutcast is always blank on this path.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before refreshTrackInfoState so the refresh sees the info as shown.
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
        // Logged as MediaMetadata, separate from the fallback's error label.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
