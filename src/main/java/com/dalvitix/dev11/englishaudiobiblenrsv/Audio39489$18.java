package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39489$18 implements Runnable {
    final Audio39489 audio;
    final AudioItem item;

    Audio39489$18(Audio39489 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio39489.stopTrackInfoLoading(audio);
        Audio39489.restoreActionView(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39489.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.track("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
