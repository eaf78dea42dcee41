package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fallback track info that uses only the item's title and description, with the other fields
 * blank.
 */
final class Audio39568$TrackInfoFallback implements Runnable {
    final Audio39568 this$0;
    final AudioItem item;

    Audio39568$TrackInfoFallback(Audio39568 activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio39568.resetTrackInfoState(this$0);
        Audio39568.refreshTrackInfoAdapter(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio39568.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label marks this as the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
