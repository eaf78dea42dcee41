/*
 * Applies a finished metadata lookup for one item. It removes dialog 3 and stops the metadata
 * task, then fills the owner's track fields from the item and the metadata. Finally it builds and
 * opens dialog 2 and sends a MediaMetadata-labelled event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39479$TrackMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audio39479 owner;

    Audio39479$TrackMetadataCallback(Audio39479 audio38999, AudioItem audioItem) {
        this.owner = audio38999;
        this.item = audioItem;
    }

    /**
     * Null metadata blanks artist, album and year so values from an earlier track are not shown.
     * All fields are set before the dialog is built and shown.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.killMetadataTask();
        this.owner.trackTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackArtist = trackMetadata.artist;
            this.owner.trackAlbum = trackMetadata.album;
            this.owner.trackYear = trackMetadata.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // The shoutcast field is blanked on this path whatever the metadata holds.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.initTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        // Unlike the fallback, the stop-button animation is stopped only after the dialog has been
        // built.
        this.owner.stopAnimateStopButton();
        this.owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
