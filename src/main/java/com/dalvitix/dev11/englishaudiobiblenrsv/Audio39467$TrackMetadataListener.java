/*
 * Callback from the tag read for Audio39467. It fills the shared trackInfo fields for the captured
 * item, refreshes the views, prepares the dialog and then shows dialog 2, logging a MediaMetadata
 * event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the track info dialog from TrackMetadata, with blank fields when none is given.
 */
final class Audio39467$TrackMetadataListener implements MetadataCallback {
    final Audio39467 outer;
    final AudioItem audioItem;

    Audio39467$TrackMetadataListener(Audio39467 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The reset runs before any field is set, so it cannot wipe the new values.
        Audio39467.resetTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        if (metadata != null) {
            // Tag values are copied as given and may themselves be null; only a null metadata
            // object yields blank strings.
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Tag reads never supply Shoutcast text, so this field is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // The fields are all set first so the views show this track.
        Audio39467.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // The dialog is prepared only after the views are updated, the reverse of the error
        // handler's order.
        Audio39467.prepareTrackInfoDialog(outer);

        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
