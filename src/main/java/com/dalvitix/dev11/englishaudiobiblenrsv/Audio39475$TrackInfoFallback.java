/*
 * Fills the owner's track-info fields from one audio item alone, opens dialog 2 and logs the event
 * under an error label. Unlike the metadata callback, it calls access$4700 before the fields are
 * filled rather than after.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fallback when metadata could not be read. Only the item's title and description are shown.
 */
final class Audio39475$TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio39475.access$4500(audio);
        Audio39475.access$4700(audio);
        audio.trackInfoTitle = item.title;
        // These are blanked so values from the previous track do not appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // access$4300 runs only after all six fields are assigned.
        Audio39475.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39475$TrackInfoFallback(Audio39475 audio39475, AudioItem audioitem)
    {
        audio = audio39475;
        item = audioitem;
    }

    final Audio39475 audio;
    final AudioItem item;
}
