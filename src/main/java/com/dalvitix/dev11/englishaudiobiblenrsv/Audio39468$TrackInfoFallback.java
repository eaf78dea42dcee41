package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the track info dialog with only the item's title and description when no metadata could be
 * read; the analytics label names this case.
 */
final class Audio39468$TrackInfoFallback
    implements Runnable {
    final Audio39468 this$0;
    final AudioItem val$item;

    Audio39468$TrackInfoFallback(Audio39468 audio39468, AudioItem audioitem) {
        this$0 = audio39468;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio39468.access$4500(this$0);
        Audio39468.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39468.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
