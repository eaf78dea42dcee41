/*
 * Applies a finished metadata lookup for one item to the activity's track fields and opens dialog
 * 2, logging a MediaMetadata-labelled event. Title and description always come from the item, and
 * the shoutcast field is always blanked.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39482$TrackMetadataCallback implements MetadataCallback {

    final Audio39482 activity;
    final AudioItem item;

    Audio39482$TrackMetadataCallback(Audio39482 audio39482, AudioItem audioitem) {
        activity = audio39482;
        item = audioitem;
    }

    /**
     * Clears the old track info first, then fills it from the item and the metadata. With null
     * metadata, artist, album and year become empty strings. Dialog 3 is removed before dialog 2
     * is shown.
     */
    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        if (trackmetadata != null) {
            activity.trackArtist = trackmetadata.artist;
            activity.trackAlbum = trackmetadata.album;
            activity.trackYear = trackmetadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // refreshTrackInfo runs after all fields are set. prepareTrackInfoDialog runs only after
        // showingTrackInfo is true, which is the reverse of the fallback's order.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
