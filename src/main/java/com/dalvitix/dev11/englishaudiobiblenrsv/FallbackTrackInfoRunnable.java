/*
 * Shows an item's own title and description as the track info on an Audio39556. It swaps dialog 3
 * for dialog 2 and logs the change as an AssetFileDescriptor error.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class FallbackTrackInfoRunnable implements Runnable {
    final Audio39556 audio;
    final AudioItem item;

    FallbackTrackInfoRunnable(final Audio39556 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio39556.resetTrackInfo(audio);
        Audio39556.updateTrackInfoViews(audio);
        audio.trackInfoTitle = item.title;
        // The other fields are blanked, so only the item's title and description appear once the
        // views are filled.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39556.fillTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
