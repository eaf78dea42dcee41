/*
 * Fills the Audio39560 track fields from track metadata for one AudioItem and then shows dialog 2.
 * access$4500 runs before any field is written, and access$4300 and then access$4700 run
 * afterwards, with showingTrackInfo set between those two calls.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39560$TrackInfoCallback implements MetadataCallback {
    final Audio39560 audio;
    final AudioItem item;

    Audio39560$TrackInfoCallback(Audio39560 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Null metadata is allowed: artist, album and genre become empty strings, while title and
     * description still come from the item. showDialog comes only after all track fields are set.
     */
    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio39560.access$4500(audio);
        audio.trackTitle = item.title;

        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackGenre = metadata.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }

        // trackDetails is blanked on every call, with or without metadata.
        audio.trackDetails = "";
        audio.trackDescription = item.description;

        Audio39560.access$4300(audio);
        audio.showingTrackInfo = true;
        // The error task calls access$4700 before writing the fields instead, so the two paths run
        // it at different points.
        Audio39560.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
