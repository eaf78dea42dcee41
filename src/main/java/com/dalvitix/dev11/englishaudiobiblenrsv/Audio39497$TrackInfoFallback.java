package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Used when the track info could not be read. It shows dialog 2 with only the item's title and
 * description, leaving artist, album and year empty.
 */
final class Audio39497$TrackInfoFallback implements Runnable {
    final Audio39497 this$0;
    final AudioItem val$item;
    
    Audio39497$TrackInfoFallback(final Audio39497 outer, final AudioItem val$item) {
        super();
        this$0 = outer;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio39497.access$4500(this$0);
        Audio39497.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39497.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
