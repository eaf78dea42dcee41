/*
 * Shows dialog 2 on the Audio39562 when metadata cannot be read, using only the captured
 * AudioItem. The static helpers resetTrackInfoDialog and resetTrackInfoState both run before any
 * field is written, and the event is logged with the AssetFileDescriptor error label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39562$TrackInfoFallback
    implements Runnable
{

    Audio39562$TrackInfoFallback(Audio39562 audio39562, AudioItem audioItem)
    {
        owner = audio39562;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description, clearing every metadata
        // field.
        owner.removeDialog(3);
        Audio39562.resetTrackInfoDialog(owner);
        Audio39562.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39562.updateTrackInfoViews(owner);
        // showingTrackInfo is set after updateTrackInfoViews and before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio39562 owner;
    final AudioItem item;
}
