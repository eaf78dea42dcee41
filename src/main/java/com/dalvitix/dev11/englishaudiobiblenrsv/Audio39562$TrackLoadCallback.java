/*
 * Relays a MetadataFetchTask result for one AudioItem to the Audio39562: loaded stream metadata
 * goes with the item to the static showTrackInfo, and an error may record its URL.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39562$TrackLoadCallback
    implements MetadataFetchTask.LoadCallback
{

    Audio39562$TrackLoadCallback(Audio39562 audio39562, AudioItem audioItem)
    {
        owner = audio39562;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        Audio39562.showTrackInfo(owner, item, streammetadata);
    }

    /**
     * For example code -3 stores url in lastInvalidHtmlUrl, while code -2 changes nothing.
     */
    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL. Other codes are ignored and nothing is shown.
        if (code == -3 || code == -1)
        {
            owner.lastInvalidHtmlUrl = url;
        }
    }

    final Audio39562 owner;
    final AudioItem item;
}
