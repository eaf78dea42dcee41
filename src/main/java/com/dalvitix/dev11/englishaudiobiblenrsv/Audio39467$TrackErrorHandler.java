/*
 * Runnable on Audio39467 for an item whose tags could not be read. It removes dialog 3, resets and
 * prepares the track info, then sets the fields from the item with every tag blank. After that it
 * refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows track info with only the item's own title and description, and logs a separate event
 * label.
 */
final class Audio39467$TrackErrorHandler implements Runnable {
    final Audio39467 outer;
    final AudioItem audioItem;

    Audio39467$TrackErrorHandler(Audio39467 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio39467.resetTrackInfo(outer);
        // Here the dialog is prepared before the fields are filled, unlike Audio39467$TrackMetadataListener.
        Audio39467.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // Runs only after every field is assigned, so the views show this item rather than the
        // reset values.
        Audio39467.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
