/*
 * Fallback Runnable for one item, used when metadata cannot be read. It clears the owner's track
 * info, calls prepareTrackInfoDialog before writing fields and updateTrackInfoFields after, then
 * sets showingTrackInfo and logs the Error (AssetFileDescriptor) label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * blank.
 */
final class Audio39553$TrackInfoFallback implements Runnable {
    Audio39553$TrackInfoFallback(Audio39553 audioPlayer, AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set; the metadata callback calls
        // it after them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        // Every field is filled before dialog 2 is shown.
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    private final Audio39553 owner;
    private final AudioItem item;
}
