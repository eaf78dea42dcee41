package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39566$16
    implements StreamMetadataLoader.Listener
{

    Audio39566$16(Audio39566 audio39566, AudioItem audioitem)
    {
        super();
        owner = audio39566;
        item = audioitem;
    }

    @Override
    public final void onLoadResult(StreamMetadata streammetadata)
    {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 record the URL in lastInvalidUrl; other error codes are ignored.
        if(i == -3 || i == -1)
            owner.lastInvalidUrl = s;
    }

    final Audio39566 owner;
    final AudioItem item;
}
