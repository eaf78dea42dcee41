/*
 * Fallback Runnable for one item when metadata cannot be read: it swaps dialog 3 for dialog 2 with
 * only the item's title and description, runs clearTrackInfo, refreshTrackInfoDialog and
 * updateTrackInfoViews around the field writes, and logs the Error (AssetFileDescriptor) label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39554$TrackInfoFallback implements Runnable {
    final Audio39554 audio;
    final AudioItem item;

    Audio39554$TrackInfoFallback(Audio39554 audio39554, AudioItem audioItem) {
        audio = audio39554;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the dialog is refreshed right after clearing, before the fallback fields are set.
        audio.refreshTrackInfoDialog();
        // Only the item's own title and description are shown; every other field is blank.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        // The flag is true before showDialog(2), as on the metadata path.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
