/*
 * Shows dialog 2 on the Audio39567 with track info taken from the captured AudioItem when metadata
 * cannot be read, rather than a toast. After resetTrackInfoState and refreshTrackInfoViews it
 * writes the fields, calls applyTrackInfoFields, sets showingTrackInfo and logs the
 * AssetFileDescriptor error label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39567$TrackInfoErrorRunnable implements Runnable {
    final Audio39567 audio;
    final AudioItem item;

    Audio39567$TrackInfoErrorRunnable(Audio39567 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the metadata callback, this refreshes the views right after the reset, before the
        // new fields are filled in.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.refreshTrackInfoViews();
        // Only title and description come from the item; the other fields are empty.
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.applyTrackInfoFields();
        // showingTrackInfo is set after applyTrackInfoFields and before showDialog(2), as on the
        // metadata path.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
