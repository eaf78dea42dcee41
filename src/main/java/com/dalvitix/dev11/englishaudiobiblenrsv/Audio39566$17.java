package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39566$17
    implements TrackMetadataListener
{

    Audio39566$17(Audio39566 audio39566, AudioItem audioitem)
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
        Audio39566.refreshTrackInfoViews(owner);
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
        Audio39566.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio39566.clearTrackInfoViews(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio39566 owner;
    final AudioItem item;
}
