/*
 * Runs when tag reading for one Audio39468 item finishes. After access$4500 it copies the title
 * and description from the item, and the artist, album and year from the metadata. It then runs
 * access$4300 and access$4700, shows dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Audio39468$TrackMetadataCallback implements MetadataCallback {
    final Audio39468 activity;
    final AudioItem val$item;

    Audio39468$TrackMetadataCallback(Audio39468 audio39468, AudioItem audioitem) {
        activity = audio39468;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        // Called before any field is assigned, so every assignment below comes after it.
        Audio39468.access$4500(activity);
        activity.trackInfoTitle = val$item.title;
        if (trackmetadata != null) {
            // Values inside non-null metadata are copied as they are, even when null.
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            // Without metadata these fields are cleared, so the dialog shows none of the previous
            // values.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio39468.access$4300(activity);
        activity.showingTrackInfo = true;
        // Runs after access$4300, the reverse of the order in the fallback runnable.
        Audio39468.access$4700(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
