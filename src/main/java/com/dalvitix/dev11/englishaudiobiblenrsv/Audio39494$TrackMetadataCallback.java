/*
 * Callback for one AudioItem that builds the owner's track info from the item and the
 * TrackMetadata, which may be null. Title and description come from the item, artist, album and
 * year from the metadata when present, and the Shoutcast field is blanked. access$4500 runs before
 * any field is set, access$4300 after all of them, and access$4700 after showingTrackInfo is true.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the owner's track info from the item and the metadata, replacing dialog 3 with dialog 2.
 */
final class Audio39494$TrackMetadataCallback implements MetadataCallback {
    final Audio39494 owner;
    final AudioItem item;

    Audio39494$TrackMetadataCallback(Audio39494 audio39494, AudioItem audioitem) {
        owner = audio39494;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        Audio39494.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty rather than null.
        if (trackmetadata != null) {
            // Values are copied without a check, so a null field inside non-null metadata reaches
            // the owner as null.
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39494.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio39494.access$4700(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
