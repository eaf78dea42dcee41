/*
 * Runnable for the error path that is logged with the AssetFileDescriptor label. It closes dialog
 * 3, resets the Audio39571 activity's track info, fills in the title and description from the item
 * with the other fields blank, binds them and opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39571$TrackInfoFallbackRunnable implements Runnable {
    
    final Audio39571 activity;
    final AudioItem item;

    Audio39571$TrackInfoFallbackRunnable(Audio39571 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.refreshTrackInfoViews();
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // Binding happens only after all six fields hold this item's values.
        activity.bindTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
}
