/*
 * Fills the owner's track info fields from a TrackMetadata result for the captured track and opens
 * dialog 2. Title and description always come from the track, and artist, album and year from the
 * metadata. access$4500 runs before the fields are set, and access$4300 and access$4700 run after
 * them.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39503$TrackMetadataCallback implements MetadataCallback
{
    final Audio39503 audio;
    final AudioItem track;

    Audio39503$TrackMetadataCallback(Audio39503 audio39503, AudioItem audioitem)
    {
        audio = audio39503;
        track = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        Audio39503.access$4500(audio);
        audio.trackInfoTitle = track.title;
        // Without metadata, artist, album and year are cleared to empty strings so values from a
        // previous track are not shown.
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is blank on this path even when metadata is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        Audio39503.access$4300(audio);
        // The flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        Audio39503.access$4700(audio);
        audio.showDialog(2);
        // The "MediaMetadata" label separates this path from the error fallback.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
