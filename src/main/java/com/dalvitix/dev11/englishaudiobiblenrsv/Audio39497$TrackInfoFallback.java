/*
 * Runnable for the item in val$item that opens dialog 2 from the item alone, blanking the
 * Shoutcast field as well as artist, album and year, and logs under the AssetFileDescriptor label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Used when the track info could not be read. It shows dialog 2 with only the item's title and
 * description, leaving artist, album and year empty.
 */
final class Audio39497$TrackInfoFallback implements Runnable {
    final Audio39497 activity;
    final AudioItem val$item;
    
    Audio39497$TrackInfoFallback(final Audio39497 outer, final AudioItem val$item) {
        super();
        activity = outer;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // access$4500 and access$4700 run before any field is assigned, and access$4300 runs only
        // after all six are set and before showingTrackInfo becomes true.
        Audio39497.access$4500(activity);
        Audio39497.access$4700(activity);
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio39497.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
