/*
 * Runnable for when track metadata cannot be read: it closes the progress dialog, stops metadata
 * loading, sets name and description from the item with artist, album, genre and media route
 * blank, and opens dialog 2 with trackInfoReady true.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39551$TrackInfoFallback implements Runnable {
    final Audio39551 audio;
    final AudioItem item;

    Audio39551$TrackInfoFallback(Audio39551 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Close the progress dialog.
        audio.removeDialog(3);

        audio.stopMetadataLoading();
        // prepareTrackInfo runs here before the fields are written, while
        // Audio39551$TrackMetadataCallback calls it after them.
        audio.prepareTrackInfo();

        // Set the name.
        audio.trackName = item.name;

        // Reset the metadata.
        audio.trackArtist = "";
        // Artist, album and genre are cleared so values from an earlier track are not shown.
        audio.trackAlbum = "";
        audio.trackGenre = "";

        // Set the media route.
        audio.mediaRoute = "";

        // Set the track description.
        audio.trackDescription = item.description;

        // Set the file size.
        audio.updateFileSize();
        audio.trackInfoReady = true;

        audio.showDialog(2);
        // The result matches the metadata path with null metadata; only the logged event label
        // differs.
        EventTracker.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
