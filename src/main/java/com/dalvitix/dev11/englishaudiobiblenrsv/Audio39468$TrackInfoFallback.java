/*
 * Runnable on Audio39468 that removes dialog 3 and runs access$4500 and access$4700. It then sets
 * the trackInfo fields from the item with blank tags, runs access$4300, marks the info as showing
 * and opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the track info dialog with only the item's title and description when no metadata could be
 * read; the analytics label names this case.
 */
final class Audio39468$TrackInfoFallback
    implements Runnable {
    final Audio39468 activity;
    final AudioItem val$item;

    Audio39468$TrackInfoFallback(Audio39468 audio39468, AudioItem audioitem) {
        activity = audio39468;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio39468.access$4500(activity);
        Audio39468.access$4700(activity);
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        // Runs after every field is assigned, at the same point where the metadata callback calls
        // it.
        Audio39468.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
