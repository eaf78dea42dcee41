/*
 * Turns the result of a metadata lookup into the owner's track-info fields, switches the UI from
 * dialog 3 to dialog 2 and logs the event under the MediaMetadata label. Title and description
 * always come from the bound item; only artist, album and year come from the metadata.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track-info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio39475$TrackMetadataCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        Audio39475.access$4500(audio);
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from the previous track do not
        // show.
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
        // Always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // access$4300 runs after every field is assigned and before the flag is set, while
        // access$4700 runs after it.
        Audio39475.access$4300(audio);
        // Set before showDialog(2) so the dialog is built knowing track info is shown.
        audio.showingTrackInfo = true;
        Audio39475.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio39475$TrackMetadataCallback(Audio39475 audio39475, AudioItem audioitem)
    {
        audio = audio39475;
        item = audioitem;
    }

    final Audio39475 audio;
    final AudioItem item;
}
