/*
 * Runnable for one item that stops the metadata work and the stop-button animation. It writes the
 * owner's track fields from the item alone, then builds and opens dialog 2 and sends an
 * error-labelled event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39479$TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio39479 owner;

    Audio39479$TrackInfoFallback(Audio39479 audio38999, AudioItem audioItem) {
        this.owner = audio38999;
        this.item = audioItem;
    }

    /**
     * Shows track info using only the item's title and description. The other fields are cleared
     * so values from an earlier track do not carry over.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.killMetadataTask();
        this.owner.stopAnimateStopButton();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // initTrackInfoDialog runs only after all six fields are written, so it works with the new
        // values.
        this.owner.initTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
