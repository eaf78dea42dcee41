/*
 * Runnable for one Audio39487 and AudioItem, used when no metadata is available. Around its field
 * writes it calls the static helpers afterTrackInfoLoaded, prepareTrackInfoDialog and
 * updateTrackInfoFields.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fallback for when track metadata can't be read. It shows the dialog with the item's title and
 * description and blank artist, album and year.
 */
final class Audio39487$TrackInfoFallback implements Runnable {
    final /* synthetic */ Audio39487 audio;
    final /* synthetic */ AudioItem item;

    Audio39487$TrackInfoFallback(final Audio39487 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        this.audio.removeDialog(3);
        // Both helpers run before any field changes. The metadata callback calls
        // prepareTrackInfoDialog later, after updateTrackInfoFields.
        Audio39487.afterTrackInfoLoaded(this.audio);
        Audio39487.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio39487.updateTrackInfoFields(this.audio);
        // The flag is set just before dialog 2 opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // This event label separates this path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
