package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39568$TrackMetadataCallback implements MetadataCallback {
    final Audio39568 this$0;
    final AudioItem val$item;

    Audio39568$TrackMetadataCallback(Audio39568 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        this$0.removeDialog(3);
        // Reset state before filling the fields so nothing from the previous track shows.
        Audio39568.resetTrackInfoState(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39568.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio39568.refreshTrackInfoAdapter(this$0);
        this$0.showDialog(2);
        // The label separates this path from the AssetFileDescriptor error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
