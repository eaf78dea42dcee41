/*
 * Applies a finished metadata lookup for one item to the owner's track fields. It switches from
 * dialog 3 to dialog 2 and sends a MediaMetadata-labelled event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39483$TrackMetadataCallback implements MetadataCallback {
    final Audio39483 owner;
    final AudioItem item;

    Audio39483$TrackMetadataCallback(Audio39483 owner0, AudioItem item0) {
        this.owner = owner0;
        this.item = item0;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        // Title and description always come from the item. When metadata is null, artist, album
        // and genre become empty strings, not null. trackInfoShown is set before dialog 2 opens.
        this.owner.removeDialog(3);
        Audio39483.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoGenre = metadata.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        // The comment field is blanked on this path whether or not metadata arrived.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        // access$4300 runs once every field is set, and access$4700 only after trackInfoShown is
        // true. The fallback calls access$4700 before any field is written.
        Audio39483.access$4300(this.owner);
        this.owner.trackInfoShown = true;
        Audio39483.access$4700(this.owner);
        this.owner.showDialog(2);  // Track info.
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
