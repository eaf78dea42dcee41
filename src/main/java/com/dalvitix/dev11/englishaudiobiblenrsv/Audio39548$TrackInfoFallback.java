/*
 * Runnable that opens dialog 2 for the captured item when its metadata is unavailable.
 * refreshAdLayout and updateControls run before the fields are set and setLayout after them,
 * whereas the metadata callback calls updateControls only once showingTrackInfo is true.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39548$TrackInfoFallback implements Runnable
{
    final Audio39548 audio;
    final AudioItem item;

    Audio39548$TrackInfoFallback( Audio39548 a,  AudioItem ai )
    {
       audio = a;
       item = ai;
    }
    @Override
    public final void run()
    {
        audio.removeDialog(3);
       audio. refreshAdLayout();
       audio. updateControls();
       // Only the item's title and description are available here; every other field is cleared so
       // values from an earlier track never remain.
       audio. trackInfoTitle = item.title;
       audio. trackInfoArtist = "";
       audio. trackInfoAlbum = "";
       audio. trackInfoYear = "";
       audio. trackInfoShoutcast = "";
       audio. trackInfoDescription = item.description;
       audio. setLayout();
       audio. showingTrackInfo = true;
       audio. showDialog(2);
       // The error label separates this path from MediaMetadata in analytics.
       Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
