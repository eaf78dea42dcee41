/*
 * Applies a finished metadata lookup for one item to the owner's track-info fields and opens
 * dialog 2, logging the event under the MediaMetadata label. Title and description come from the
 * item, artist, album and year come from the metadata when present, and the shoutcast field is
 * always blanked.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39477$TrackMetadataCallback implements MetadataCallback {
    final Audio39477 outer;
    final AudioItem item;

    Audio39477$TrackMetadataCallback(Audio39477 audio39477, AudioItem audioItem) {
        outer = audio39477;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and year
     * empty rather than null.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        outer.removeDialog(3);
        Audio39477.access$4500(outer);
        outer.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // access$4300 runs after all fields are set, and showingTrackInfo is true before
        // access$4700 and showDialog(2) run.
        Audio39477.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio39477.access$4700(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
