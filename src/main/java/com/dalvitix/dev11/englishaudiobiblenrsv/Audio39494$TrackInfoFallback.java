/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem. Title and description come
 * from the item, and artist, album, year and Shoutcast are blanked.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fallback when metadata cannot be read. It shows the same track info using only the title and the
 * description.
 */
final class Audio39494$TrackInfoFallback implements Runnable {
    final Audio39494 owner;
    final AudioItem item;

    Audio39494$TrackInfoFallback(Audio39494 audio39494, AudioItem audioitem) {
        owner = audio39494;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // access$4500 and access$4700 both run before any field is assigned, and access$4300 runs
        // only after all six are set.
        Audio39494.access$4500(owner);
        Audio39494.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39494.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The event label marks this as the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
