/*
 * Gives the Audio39563 a track info dialog built from the captured AudioItem when metadata is
 * unavailable. clearTrackInfoDialog and refreshTrackInfoState both run before the fields are
 * written, and then updateTrackInfoViews runs.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows dialog 2 with only the item's title and description and all other fields blank. It is
 * logged as an AssetFileDescriptor error.
 */
final class Audio39563$TrackInfoFallback implements Runnable {
    final Audio39563 audio;
    final AudioItem item;

    Audio39563$TrackInfoFallback(Audio39563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.refreshTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set after the views are updated and before dialog 2 is requested.
        audio.trackInfoShowing = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
