/*
 * Builds dialog 2 on the Audio39566 from the captured AudioItem alone when metadata cannot be
 * read. refreshTrackInfoViews and clearTrackInfoViews both run before the fields are written and
 * applyTrackInfo runs after them. showingTrackInfo is set just before showDialog(2), and the event
 * is logged with the AssetFileDescriptor error label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39566$TrackInfoFallback
    implements Runnable
{

    Audio39566$TrackInfoFallback(Audio39566 audio39566, AudioItem audioitem)
    {
        super();
        owner = audio39566;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // The same steps as the metadata path, but with every field blank except the item's title
        // and description.
        owner.removeDialog(3);
        Audio39566.refreshTrackInfoViews(owner);
        Audio39566.clearTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39566.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio39566 owner;
    final AudioItem item;
}
