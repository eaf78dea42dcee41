/*
 * Single callback that TrackInfoTask subclasses use to deliver a track's tags.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Receives the tags of a file or asset read by AssetInfoTask or FileMetadataTask, on the main
 * thread. The metadata is never null; a tag that could not be read is null inside it.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
