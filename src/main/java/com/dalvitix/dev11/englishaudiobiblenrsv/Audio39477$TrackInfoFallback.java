/*
 * Shows track info built from the bound item alone. Only title and description are filled, and
 * artist, album, year and shoutcast are blanked so an earlier track's values never remain.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39477$TrackInfoFallback implements Runnable {
    final Audio39477 outer;
    final AudioItem item;

    Audio39477$TrackInfoFallback(Audio39477 audio39477, AudioItem audioItem) {
        outer = audio39477;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio39477.access$4500(outer);
        Audio39477.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio39477.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The error label keeps this path apart from the MediaMetadata event in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
