/*
 * Runnable that opens dialog 2 for the captured item when its metadata could not be read, with
 * artist, album, year and Shoutcast left blank.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows only title and description. Unlike the metadata path, refreshTrackInfo runs right after
 * clearing, before the fields are filled.
 */
final class Audio39506$TrackInfoFallback implements Runnable {
    final Audio39506 audio; final AudioItem item;

    Audio39506$TrackInfoFallback(Audio39506 audio, AudioItem item) { this.audio = audio; this.item = item; }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.clearTrackInfo();
        audio.refreshTrackInfo();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Called after all six fields are assigned and before showingTrackInfo is set.
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // The Error (AssetFileDescriptor) label marks this as the fallback in analytics; the
        // metadata path uses MediaMetadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
