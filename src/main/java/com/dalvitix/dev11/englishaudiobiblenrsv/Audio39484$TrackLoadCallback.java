/*
 * Relays a metadata fetch for one item to the owner. A loaded result goes with that item to
 * access$2900, and an error can at most update lastFailedUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * A metadata fetch callback bound to one AudioItem.
 */
final class Audio39484$TrackLoadCallback
        implements MetadataFetchTask.LoadCallback
{
    final Audio39484 owner;
    final AudioItem item;

    Audio39484$TrackLoadCallback(Audio39484 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // remember the URL for these error codes
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastFailedUrl = url;
        }
    }

    @Override
    public final void onLoaded(StreamMetadata metadata)
    {
        // The metadata goes on unchanged, with no null check here.
        Audio39484.access$2900(this.owner, this.item, metadata);
    }
}
