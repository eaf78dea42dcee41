/*
 * Runnable that replaces dialog 3 with dialog 2 for the track captured at construction. It runs
 * the owner's access$4500 and access$4700 before any field is assigned and access$4300 afterwards,
 * while the metadata callback calls access$4700 later.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39503$TrackInfoFallback
    implements Runnable
{
    final Audio39503 audio;
    final AudioItem track;

    Audio39503$TrackInfoFallback(Audio39503 audio39503, AudioItem audioitem)
    {
        audio = audio39503;
        track = audioitem;
    }

    /**
     * Fallback that shows only the track's title and description, with the other fields blank, and
     * logs it under its own analytics label.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio39503.access$4500(audio);
        Audio39503.access$4700(audio);
        audio.trackInfoTitle = track.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        Audio39503.access$4300(audio);
        // Set before showDialog(2), as on the metadata path.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
