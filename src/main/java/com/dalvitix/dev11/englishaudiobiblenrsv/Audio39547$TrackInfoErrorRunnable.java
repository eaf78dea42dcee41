/*
 * Runnable that opens dialog 2 for the captured item with only its title and description, logging
 * the Error (AssetFileDescriptor) label. resetTrackInfo runs first, and updateTrackInfoViews runs
 * after the six fields are assigned.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39547$TrackInfoErrorRunnable implements Runnable {
    final Audio39547 owner;
    /**
     * The item supplies the title and description; nothing else is read from it.
     */
    final AudioItem item;
    Audio39547$TrackInfoErrorRunnable(Audio39547 ownerref, AudioItem itemref) {
        owner = ownerref;
        item = itemref;
    }
    @Override
    public final void run () {
        // This fills the same fields as the metadata path with blank metadata. Here
        // refreshTrackInfoState runs before showingTrackInfo is set.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.refreshTrackInfoState();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
