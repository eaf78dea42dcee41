package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Closes dialog 3, fills the track info fields for val$item and shows dialog 2.
 */
final class Audio39497$TrackMetadataCallback implements MetadataCallback {
    final Audio39497 this$0;
    final AudioItem val$item;
    
    Audio39497$TrackMetadataCallback(final Audio39497 outer, final AudioItem val$item) {
        super();
        this$0 = outer;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this$0.removeDialog(3);
        Audio39497.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Without metadata, artist, album and year become empty strings rather than null. The
        // title and description always come from the item.
        if (trackMetadata != null) {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39497.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio39497.access$4700(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
