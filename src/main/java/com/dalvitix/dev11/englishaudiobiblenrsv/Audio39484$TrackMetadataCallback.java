/*
 * Applies a finished metadata lookup for one item. Title and description come from the item,
 * artist, album and genre come from the metadata when present, and the comment field is always
 * blanked. Dialog 3 is closed first and dialog 2 opened last, with a MediaMetadata-labelled event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39484$TrackMetadataCallback
        implements MetadataCallback
{
    final Audio39484 owner;
    final AudioItem item;

    Audio39484$TrackMetadataCallback(Audio39484 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Every track info field is set here, so nothing from a previously shown track carries into
     * dialog 2.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this.owner.removeDialog(3);
        Audio39484.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null)
        {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoGenre = metadata.genre;
        }
        else
        {
            // Empty strings are used instead of null when no metadata came back.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        // access$4300 runs after every field is assigned, and access$4700 only after
        // showingTrackInfo is true. The fallback instead calls access$4700 before any field is
        // written.
        Audio39484.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        Audio39484.access$4700(this.owner);
        this.owner.showDialog(2);
        // This label separates this path from the fallback in Audio39484$TrackInfoFallback.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
