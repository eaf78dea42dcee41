/*
 * Load callback bound to one track: a successful load goes through Audio39503.access$2900 with
 * that track and the stream metadata, and an error touches only lastInvalidInfoPage.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39503$TrackLoadCallback implements StreamMetadataLoader.LoadCallback
{
    final Audio39503 audio;
    final AudioItem track;

    Audio39503$TrackLoadCallback(Audio39503 audio39503, AudioItem audioitem)
    {
        audio = audio39503;
        track = audioitem;
    }

    /**
     * Hands the metadata for the track captured at construction to the audio instance.
     */
    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        Audio39503.access$2900(audio, track, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the page in lastInvalidInfoPage. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            // A later -3 or -1 error overwrites the page stored by an earlier one.
            audio.lastInvalidInfoPage = s;
        }
    }
}
