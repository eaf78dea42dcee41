/*
 * Fills the owner's track info fields for the captured item from a TrackMetadata result and opens
 * dialog 2. refreshAdLayout runs before the assignments and setLayout after them. updateControls
 * runs only once showingTrackInfo is set, immediately before showDialog(2).
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39548$TrackMetadataCallback implements MetadataCallback
{
    final Audio39548 audio;
    final AudioItem item;

    Audio39548$TrackMetadataCallback( Audio39548 a,  AudioItem ai )
    {
        audio = a;
        item = ai;
    }
    @Override
    public final void onMetadataLoaded( TrackMetadata trackmetadata )
    {
        audio.removeDialog(3);
        audio. refreshAdLayout();
        // Title and description always come from the item. Artist, album and year come from the
        // metadata or are blanked when it is null, so earlier values never remain.
        audio. trackInfoTitle = item.title;
        if( trackmetadata != null )
        {
            audio. trackInfoArtist = trackmetadata.artist;
            audio. trackInfoAlbum = trackmetadata.album;
            audio. trackInfoYear = trackmetadata.year;
        } else
        {
            audio. trackInfoArtist = "";
            audio. trackInfoAlbum = "";
            audio. trackInfoYear = "";
        }
        // The Shoutcast field is always blank here, with or without metadata.
        audio. trackInfoShoutcast = "";
        audio. trackInfoDescription = item.description;
        audio. setLayout();
        audio. showingTrackInfo = true;
        audio. updateControls();
        audio. showDialog(2);
        // Logged as MediaMetadata; the fallback uses the AssetFileDescriptor error label.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
