/*
 * Passes the outcome of a stream metadata load to the owner. A successful load goes to access$2900
 * together with the bound item, and a failure can only update the owner's lastBadHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Bound to one item. The item is used only when metadata loads.
 */
final class Audio39475$TrackLoadCallback
    implements StreamMetadataLoader.LoadCallback
{

    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        // The item and metadata are passed on as they are; nothing here checks for null.
        Audio39475.access$2900(audio, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the message only for these error codes
        if (i == -3 || i == -1)
        {
            // Any other code leaves lastBadHtml unchanged.
            audio.lastBadHtml = s;
        }
    }

    Audio39475$TrackLoadCallback(Audio39475 audio39475, AudioItem audioitem)
    {
        audio = audio39475;
        item = audioitem;
    }

    final Audio39475 audio;
    final AudioItem item;
}
