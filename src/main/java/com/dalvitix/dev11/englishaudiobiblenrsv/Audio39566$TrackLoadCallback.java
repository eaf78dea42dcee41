/*
 * Listens for a TrackInfoTask result for one AudioItem and passes it with that item to
 * showTrackInfo on the Audio39566. A null result first stores item.uri in lastInvalidUrl, and
 * showTrackInfo still runs with null.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39566$TrackLoadCallback
    implements TrackInfoTask.Listener
{

    Audio39566$TrackLoadCallback(Audio39566 audio39566, AudioItem audioitem)
    {
        super();
        owner = audio39566;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(StreamMetadata streammetadata)
    {
        // Only a page that is not a valid 7.html records the URL in lastInvalidUrl.
        if(streammetadata == null)
            owner.lastInvalidUrl = item.uri;
        owner.showTrackInfo(item, streammetadata);
    }

    final Audio39566 owner;
    final AudioItem item;
}
