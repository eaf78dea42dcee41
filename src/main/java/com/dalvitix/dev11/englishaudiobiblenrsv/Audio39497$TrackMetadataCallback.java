/*
 * Callback for the AudioItem in val$item that handles TrackMetadata, which may be null. It calls
 * access$4500 before assigning fields, sets all six fields, calls access$4300 and sets
 * showingTrackInfo. It then calls access$4700 before showing dialog 2 and logging under
 * MediaMetadata, and the Shoutcast field is always blanked.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Closes dialog 3, fills the track info fields for val$item and shows dialog 2.
 */
final class Audio39497$TrackMetadataCallback implements MetadataCallback {
    final Audio39497 activity;
    final AudioItem val$item;
    
    Audio39497$TrackMetadataCallback(final Audio39497 outer, final AudioItem val$item) {
        super();
        activity = outer;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        Audio39497.access$4500(activity);
        activity.trackInfoTitle = val$item.title;
        // Without metadata, artist, album and year become empty strings rather than null. The
        // title and description always come from the item.
        if (trackMetadata != null) {
            // The metadata values are copied without checks, so a null field inside non-null
            // metadata stays null.
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio39497.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio39497.access$4700(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
