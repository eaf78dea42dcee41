/*
 * Fills the owner's track fields from one item alone. Title and description come from the item,
 * and artist, album, genre and comment are blanked so no earlier track's values remain. Dialog 3
 * is closed and dialog 2 opened, with an error-labelled event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39483$TrackInfoErrorRunnable implements Runnable {
    final Audio39483 owner;
    final AudioItem item;

    Audio39483$TrackInfoErrorRunnable(Audio39483 owner0, AudioItem item0) {
        this.owner = owner0;
        this.item = item0;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio39483.access$4500(this.owner);
        Audio39483.access$4700(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio39483.access$4300(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);  // Track info.
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
