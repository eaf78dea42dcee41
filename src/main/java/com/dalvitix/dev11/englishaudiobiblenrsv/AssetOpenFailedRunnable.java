/*
 * Runs when an asset cannot be opened. It removes dialog 3, clears the pending lookup state, fills
 * the track info from the item alone with blank tags, then shows dialog 2 and logs the error
 * label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class AssetOpenFailedRunnable implements Runnable {

    final Audio39476 audio;
    final AudioItem item;

    AssetOpenFailedRunnable(Audio39476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);

        // Same steps as the metadata callback with all metadata blank.
        audio.infoTask = null;
        audio.pendingAudioItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The track info always starts at scroll position 0 for this item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
