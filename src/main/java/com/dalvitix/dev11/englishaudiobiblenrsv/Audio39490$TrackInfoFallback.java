/*
 * Runnable used when an Audio39490 track's metadata can't be read. It calls cancelTrackInfoLoading
 * and removeTrackInfoDialog, then fills the shared track info fields from the AudioItem with
 * artist, album, year and Shoutcast blank. It then calls updateTrackInfoText, sets
 * showingTrackInfo, opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * A {@link Runnable} that closes the metadata loading dialog and displays basic track info for a
 * particular track.
 */
final class Audio39490$TrackInfoFallback implements Runnable {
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
    Audio39490$TrackInfoFallback(
        Audio39490 audio,
        AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same order as the metadata callback: cancel, fill the fields, update the text, then show
        // the dialog.
        audio.removeDialog(3);

        audio.cancelTrackInfoLoading();
        // removeTrackInfoDialog runs here before the fields change. The metadata callback calls it
        // only after updateTrackInfoText.
        audio.removeTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // No metadata is available on this path, so the fields are blanked rather than left from
        // an earlier track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // The label Error (AssetFileDescriptor) separates this path from the MediaMetadata path in
        // analytics.
        Analytics.trackEvent("Audio",
            "Show Track Info",
            "Error (AssetFileDescriptor)");
    }
}
