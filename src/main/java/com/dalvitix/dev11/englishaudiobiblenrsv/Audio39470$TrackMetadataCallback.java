/*
 * A metadata listener that removes dialog 3, refills the activity's track-info fields from the
 * item and the received metadata, and marks track info as showing. It then updates the layout,
 * shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39470$TrackMetadataCallback
    implements TrackMetadataListener {

    final Audio39470 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year left empty; the
        // Shoutcast field is blank in both cases.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoLayout();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio39470$TrackMetadataCallback(Audio39470 audio, AudioItem audioitem) {
        this.activity = audio;
        this.item = audioitem;
    }
}
