/*
 * Turns media metadata for one AudioItem into the Audio39571 activity's track info dialog. It
 * closes dialog 3, resets and refills the shared trackInfo fields, binds them and refreshes the
 * views once showingTrackInfo is true. Then it opens dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39571$TrackInfoMetadataCallback implements MetadataCallback {

    final Audio39571 activity;
    final AudioItem item;
    
    Audio39571$TrackInfoMetadataCallback(Audio39571 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        // Reset comes before the fields are assigned so it cannot clear them. Binding and
        // refreshing come after all fields are set. A null result gives empty strings rather than
        // nulls.
        activity.removeDialog(3);
        activity.resetTrackInfo();
                    
        // Title and description come from the item whether or not metadata arrived, so the dialog
        // always has those two.
        activity.trackInfoTitle = item.title;
        
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The shoutcast field is always empty on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.bindTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
    
}
