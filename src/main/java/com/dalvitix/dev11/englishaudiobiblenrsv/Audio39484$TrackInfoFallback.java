/*
 * Runnable for one item that closes dialog 3 and calls access$4500 and access$4700 before any
 * field is written. It then fills the owner's track fields from the item, runs access$4300 and
 * opens dialog 2. Artist, album, genre and comment are written as empty strings so an earlier
 * track's values do not remain.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39484$TrackInfoFallback
        implements Runnable
{
    final Audio39484 owner;
    final AudioItem item;

    Audio39484$TrackInfoFallback(Audio39484 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The fallback path shows only the title and description, with every other field blank.
     */
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audio39484.access$4500(this.owner);
        Audio39484.access$4700(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio39484.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // This label separates this path from the MediaMetadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
