/*
 * Fills the Audio39562 track info from retrieved metadata for one AudioItem and shows dialog 2.
 * Title and description always come from the item, the fields reach the views through
 * updateTrackInfoViews, and the event is logged with the MediaMetadata label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39562$TrackMetadataCallback
    implements MetadataCallback
{

    Audio39562$TrackMetadataCallback(Audio39562 audio39562, AudioItem audioItem)
    {
        owner = audio39562;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata blanks the artist, album and
        // year, and the shoutcast field is always cleared.
        owner.removeDialog(3);
        Audio39562.resetTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        if (trackmetadata != null)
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
        Audio39562.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // resetTrackInfoState runs here after showingTrackInfo is set, whereas the fallback calls
        // it right after resetTrackInfoDialog, before any field is written.
        Audio39562.resetTrackInfoState(owner);
        // showingTrackInfo is set before the dialog is shown.
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio39562 owner;
    final AudioItem item;
}
