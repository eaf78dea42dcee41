/*
 * MetadataFetchTask callback bound to one item: loaded stream metadata goes with that item to
 * loadTrackInfo.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39548$TrackLoadCallback implements MetadataFetchTask.LoadCallback
{
    final Audio39548 audio;
    final AudioItem item;

    Audio39548$TrackLoadCallback( Audio39548 a,  AudioItem ai )
    {
        audio = a;
        item = ai;
    }
    @Override
    public final void onLoaded( StreamMetadata streammetadata )
    {
        // The metadata is passed along with the item this callback was created for.
        audio.loadTrackInfo(item, streammetadata);
    }
    @Override
    public final void onError( String s, int i )
    {
        // Only codes -3 and -1 store the error string in lastBadHtmlUrl, replacing any earlier
        // one; other codes are ignored.
        if( i == -3 || i == -1 )
            audio.lastBadHtmlUrl = s;
    }
}
