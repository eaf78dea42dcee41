/*
 * Fallback Runnable for one item: it closes dialog 3, calls cancelHandleGetTrackInfo and
 * cancelGetTrackInfo before any field is written, then fills the track info, calls
 * updateTrackInfoDialog, sets showingTrackInfo and opens dialog 2 with the Error
 * (AssetFileDescriptor) label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows track info with only the title and description when metadata cannot be read.
 */
final class Audio39557$TrackInfoFallbackRunnable implements Runnable
{
    final Audio39557 audio;
    final AudioItem item;

    Audio39557$TrackInfoFallbackRunnable(Audio39557 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog (3);
        this.audio.cancelHandleGetTrackInfo();
        // Here cancelGetTrackInfo runs before the fields are set; the metadata callback calls it
        // only after updateTrackInfoDialog.
        this.audio.cancelGetTrackInfo();

        // Fields from any earlier track are cleared so only the title and description show.
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;

        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog (2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
