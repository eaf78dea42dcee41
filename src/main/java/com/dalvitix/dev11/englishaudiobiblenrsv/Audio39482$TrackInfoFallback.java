package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39482$TrackInfoFallback
    implements Runnable
{

    final Audio39482 this$0;
    final AudioItem val$item;

    /**
     * Shows track info built from the item's title and description only. The artist, album, year
     * and shoutcast fields are blank, and the event is logged with an error label.
     */
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        AudioItem audioitem = val$item;
        this$0.trackTitle = audioitem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = audioitem.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39482$TrackInfoFallback(Audio39482 audio39482, AudioItem audioitem)
    {
        this$0 = audio39482;
        val$item = audioitem;
    }
}
