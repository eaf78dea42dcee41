/*
 * Builds the Audio39558 track info from the AudioItem alone when no metadata can be read, then
 * shows dialog 2. The title and description come from the item, artist, album, genre and comment
 * become empty strings, and trackInfoReady is set only after updateTrackInfo, just before the
 * dialog.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final  class Audio39558$TrackInfoFallback implements Runnable {
    final Audio39558 audio;
    final AudioItem item;

    Audio39558$TrackInfoFallback(Audio39558 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // This refresh runs before the fields are filled, so the view shows the cleared info.
        audio.refreshTrackView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
