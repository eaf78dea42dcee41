/*
 * Opens the track info dialog for one AudioItem when only the item itself is available. It writes
 * the item's title and description into the activity's shared trackInfo fields, clears the other
 * four fields and then sends the error-path analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fallback track info that uses only the item's title and description, with the other fields
 * blank.
 */
final class Audio39568$TrackInfoFallback implements Runnable {
    final Audio39568 activity;
    final AudioItem item;

    Audio39568$TrackInfoFallback(Audio39568 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio39568.resetTrackInfoState(activity);
        Audio39568.refreshTrackInfoAdapter(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // updateTrackInfoViews is called only after all six fields are assigned, so it reads this
        // item's values and not a mix with the previous track.
        Audio39568.updateTrackInfoViews(activity);
        // showingTrackInfo is set to true before showDialog(2) runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label marks this as the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
