package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39482$TrackMetadataCallback implements MetadataCallback {

    final Audio39482 this$0;
    final AudioItem item;

    Audio39482$TrackMetadataCallback(Audio39482 audio39482, AudioItem audioitem) {
        this$0 = audio39482;
        item = audioitem;
    }

    /**
     * Clears the old track info first, then fills it from the item and the metadata. With null
     * metadata, artist, album and year become empty strings. Dialog 3 is removed before dialog 2
     * is shown.
     */
    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = item.title;
        if (trackmetadata != null) {
            this$0.trackArtist = trackmetadata.artist;
            this$0.trackAlbum = trackmetadata.album;
            this$0.trackYear = trackmetadata.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
