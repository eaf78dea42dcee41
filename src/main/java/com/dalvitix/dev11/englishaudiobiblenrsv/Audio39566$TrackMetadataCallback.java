/*
 * Fills the Audio39566 track info for one AudioItem when metadata arrives and shows dialog 2.
 * Unlike the fallback, it calls no helper and writes owner fields directly: infoTask and
 * trackInfoItem are set to null, trackInfoScrollY is reset to 0, and showingTrackInfo is set.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39566$TrackMetadataCallback
    implements MetadataCallback
{

    Audio39566$TrackMetadataCallback(Audio39566 audio39566, AudioItem audioitem)
    {
        super();
        owner = audio39566;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is closed before dialog 2 opens. Null metadata blanks artist, album and year,
        // while the shoutcast field is always blank here.
        owner.removeDialog(3);
        // infoTask and trackInfoItem are cleared before any track field is written, so both are
        // null by the time dialog 2 is shown.
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Title and description always come from the item, whether or not metadata arrived.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio39566 owner;
    final AudioItem item;
}
