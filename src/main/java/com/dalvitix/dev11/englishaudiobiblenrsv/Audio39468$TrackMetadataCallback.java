package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Audio39468$TrackMetadataCallback implements MetadataCallback {
    final Audio39468 this$0;
    final AudioItem val$item;

    Audio39468$TrackMetadataCallback(Audio39468 audio39468, AudioItem audioitem) {
        this$0 = audio39468;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        Audio39468.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            // Without metadata these fields are cleared, so the dialog shows none of the previous
            // values.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39468.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio39468.access$4700(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
