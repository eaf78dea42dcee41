/*
 * Metadata callback that turns loaded TrackMetadata into the track info for one item. It closes
 * the progress dialog, stops metadata loading, writes name and description from the item and
 * artist, album and genre from the metadata or blank, sets trackInfoReady, calls prepareTrackInfo,
 * then opens dialog 2 and logs the MediaMetadata label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39551$TrackMetadataCallback implements MetadataCallback {
    final Audio39551 audio;
    final AudioItem item;

    Audio39551$TrackMetadataCallback(Audio39551 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Close the progress dialog.
        audio.removeDialog(3);

        audio.stopMetadataLoading();

        // Set the name.
        audio.trackName = item.name;

        // Set the metadata, if possible.
        if (metadata != null) {
            audio.trackArtist = metadata.artist;

            // Set the metadata.
            audio.trackAlbum = metadata.album;
            // Genre is copied from the metadata; no year field is written on this path.
            audio.trackGenre = metadata.genre;
        }
        else {
            // Null metadata clears these fields so values from an earlier track are not shown.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }

        // Set the media route.
        audio.mediaRoute = "";

        // Set the track description.
        audio.trackDescription = item.description;

        // Set the file size.
        audio.updateFileSize();
        // Every track field is filled before prepareTrackInfo and showDialog(2) run, so both see
        // the new values.
        audio.trackInfoReady = true;
        audio.prepareTrackInfo();

        audio.showDialog(2);
        EventTracker.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
