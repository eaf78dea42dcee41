package com.dalvitix.dev11.englishaudiobiblenrsv;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio39476 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio39476 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);

        // Same steps as the metadata callback with all metadata blank. Here the layout is reset
        // before the fields are set.
        audio.clearTrackInfo();
        audio.resetTrackInfoLayout();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
