/*
 * Runnable bound to one item, held in val$item, that rebuilds the activity's track info from that
 * item alone. It clears the old info and prepares the dialog before writing the fields. It
 * refreshes the display only after all six fields are set and then opens dialog 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39482$TrackInfoFallback
    implements Runnable
{

    final Audio39482 activity;
    final AudioItem val$item;

    /**
     * Shows track info built from the item's title and description only. The artist, album, year
     * and shoutcast fields are blank, and the event is logged with an error label.
     */
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        AudioItem audioitem = val$item;
        activity.trackTitle = audioitem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioitem.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39482$TrackInfoFallback(Audio39482 audio39482, AudioItem audioitem)
    {
        activity = audio39482;
        val$item = audioitem;
    }
}
