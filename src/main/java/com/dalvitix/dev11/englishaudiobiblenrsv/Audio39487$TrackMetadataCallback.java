/*
 * MetadataCallback for one Audio39487 and AudioItem. When metadata arrives it closes dialog 3,
 * calls afterTrackInfoLoaded and writes the title, artist, album, year, Shoutcast and description
 * fields. It then calls updateTrackInfoFields and prepareTrackInfoDialog and opens dialog 2. The
 * title and description always come from the item; only artist, album and year depend on the
 * metadata. An analytics event labelled MediaMetadata is logged last.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39487$TrackMetadataCallback implements MetadataCallback {
    final /* synthetic */ Audio39487 audio;
    final /* synthetic */ AudioItem item;

    Audio39487$TrackMetadataCallback(final Audio39487 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio39487.afterTrackInfoLoaded(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year blank rather than
        // null.
        if (metadata != null) {
            // Non-null metadata is copied member by member, so any null members stay null.
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Every track-info field, including the blank Shoutcast value, is assigned before the
        // update, prepare and show calls that follow.
        Audio39487.updateTrackInfoFields(this.audio);
        this.audio.showingTrackInfo = true;
        Audio39487.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
