/*
 * Acts as the failure branch of the Audio39560 track info flow: it writes the fields from the item
 * and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Runs when metadata cannot be read. It shows the same dialog as Audio39560$TrackInfoCallback, with the
 * item's title and description and empty artist, album and genre.
 */
final class Audio39560$TrackInfoErrorTask implements Runnable {
    final Audio39560 audio;
    final AudioItem item;

    Audio39560$TrackInfoErrorTask(Audio39560 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio39560.access$4500(audio);
        // access$4700 runs here before any field is written, while TrackInfoCallback runs it after
        // setting showingTrackInfo.
        Audio39560.access$4700(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackDetails = "";
        audio.trackDescription = item.description;
        Audio39560.access$4300(audio);
        // showingTrackInfo is set only after access$4300 and before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
