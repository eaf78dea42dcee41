/*
 * Metadata listener for one item. It removes dialog 3 and calls cancelHandleGetTrackInfo, writes
 * title and description from the item and artist, album and year from the metadata or blank, then
 * calls updateTrackInfoDialog, sets showingTrackInfo, calls cancelGetTrackInfo and shows dialog 2,
 * logging the MediaMetadata label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track-info fields from playback metadata, then replaces dialog 3 with dialog 2.
 */
final class Audio39557$TrackInfoMetadataCallback implements TrackMetadataListener
{
    final Audio39557 audio;
    final AudioItem item;

    Audio39557$TrackInfoMetadataCallback(Audio39557 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        this.audio.removeDialog (3);

        this.audio.cancelHandleGetTrackInfo();

        this.audio.trackInfoTitle = item.title;

        // Without metadata, artist, album and year are blanked rather than left over from an
        // earlier track.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Shoutcast is always blank on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;

        // Every field is set before the dialog is updated and shown.
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        // cancelGetTrackInfo runs only after the fields and flag are set, whereas the fallback
        // runnable calls it first.
        this.audio.cancelGetTrackInfo();
        this.audio.showDialog (2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
