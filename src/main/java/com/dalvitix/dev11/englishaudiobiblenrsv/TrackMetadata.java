/*
 * Immutable holder built by TrackInfoTask.readTags, which sets all four fields null when reading
 * the retriever fails, and handed to a MetadataCallback.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Title, artist, album and year tags of an audio file; any of them may be null.
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
