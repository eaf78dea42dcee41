/*
 * Success path for showing Audio39490's track info for one AudioItem. After dialog 3 closes and
 * loading is cancelled, artist, album and year come from the TrackMetadata, or are blanked when it
 * is null. Shoutcast is blanked, and title and description come from the item.
 * updateTrackInfoText, the showingTrackInfo flag and removeTrackInfoDialog follow, and dialog 2
 * opens last.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * A {@link MetadataCallback} whose {@link #onMetadata(TrackMetadata)} method fills in the track
 * info and shows the track info dialog.
 */
final class Audio39490$TrackInfoMetadataCallback implements MetadataCallback {
    /**
     * Activity displaying the UI.
     */
    final Audio39490 audio;

    /**
     * Track whose info is shown.
     */
    final AudioItem item;

    /**
     * Constructor.
     * @param audio
     *        The {@link Audio39490} to associate this handler with
     * @param item
     *        The {@link AudioItem} corresponding to the selected track
     */
    Audio39490$TrackInfoMetadataCallback(
        Audio39490 audio,
        AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Show the track info.
     * @param m
     *        previously obtained track metadata, or null
     */
    @Override
    public final void onMetadata(
        TrackMetadata m) {
        // Loading is cancelled before the fields are filled, so a late result cannot overwrite
        // them.
        audio.removeDialog(3);

        audio.cancelTrackInfoLoading();
        if (m != null) {
            // A non-null result is copied as is, so its null members stay null, unlike the blank
            // strings used when m itself is null.
            audio.trackInfoArtist = m.artist;
            audio.trackInfoAlbum = m.album;
            audio.trackInfoYear = m.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, because this path never has Shoutcast data.
        audio.trackInfoShoutcast = "";
        // Title and description are written after the metadata fields and never depend on m.
        audio.trackInfoTitle = item.title;
        audio.trackInfoDescription = item.description;
        // The text is updated before showDialog(2), so the dialog shows this track's values.
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        // removeTrackInfoDialog runs just before showDialog(2), after showingTrackInfo is set.
        audio.removeTrackInfoDialog();
        audio.showDialog(2);

        // The label "MediaMetadata" separates this path from the fallback's error label in
        // analytics.
        Analytics.trackEvent("Audio",
            "Show Track Info",
            "MediaMetadata");
    }
}
