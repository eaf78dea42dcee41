/*
 * A Runnable that removes dialog 3, clears and re-lays out the activity's track info, and fills it
 * with only the item's title and description. It blanks artist, album, year and Shoutcast, then
 * shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39470$TrackInfoFallback
    implements Runnable {

    final Audio39470 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.updateTrackInfoLayout();
        // These are set after clearTrackInfo, so they override whatever it leaves behind.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39470$TrackInfoFallback(Audio39470 audio, AudioItem audioitem) {
        this.activity = audio;
        this.item = audioitem;
    }
}
