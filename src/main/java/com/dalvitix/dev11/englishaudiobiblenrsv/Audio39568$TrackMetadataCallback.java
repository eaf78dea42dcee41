/*
 * Turns media metadata for one AudioItem into the activity's track info dialog by closing dialog
 * 3, refilling the shared trackInfo fields, updating the views and opening dialog 2. Title and
 * description always come from the item. Artist, album and year come from the metadata when there
 * is any.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39568$TrackMetadataCallback implements MetadataCallback {
    final Audio39568 activity;
    final AudioItem val$item;

    Audio39568$TrackMetadataCallback(Audio39568 activity, AudioItem item) {
        this.activity = activity;
        val$item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        activity.removeDialog(3);
        // Reset state before filling the fields so nothing from the previous track shows.
        Audio39568.resetTrackInfoState(activity);
        activity.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, but artist, album and year become empty strings
        // rather than null.
        if(metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio39568.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio39568.refreshTrackInfoAdapter(activity);
        activity.showDialog(2);
        // The label separates this path from the AssetFileDescriptor error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
