/*
 * Runnable used on Audio39489 when metadata is missing. It closes dialog 3, clears infoTask and
 * trackInfoItem, and writes the title and description from the item with the other fields blank.
 * It then resets the scroll and opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39489$TrackInfoFallback implements Runnable {
    final Audio39489 audio;
    final AudioItem item;

    Audio39489$TrackInfoFallback(Audio39489 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll is reset to 0 so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
