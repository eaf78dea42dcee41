/*
 * Receives track metadata for one AudioItem, fills the Audio39564 track info and then shows dialog
 * 2. dismissLoadingDialog runs right after dialog 3 is removed. The item supplies the title and
 * description, the metadata supplies artist, album and year, and updateTrackInfoDisplay runs
 * before trackInfoShowing is set.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the track info dialog once metadata arrives. A null result still shows the dialog, with
 * artist, album and year left blank.
 */
final class Audio39564$TrackMetadataCallback implements MetadataCallback {
    final Audio39564 owner;
    final AudioItem item;
    
    Audio39564$TrackMetadataCallback(Audio39564 host, AudioItem item) {
        this.owner = host;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio39564.dismissLoadingDialog(owner);
        
        // this represents the current album track this track info is about
        owner.trackInfoTitle = item.title;
        
        // if there is useful metadata, then update the track info dialog with it
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            // The chained assignment gives all three fields the same empty string.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39564.updateTrackInfoDisplay(owner);
        
        // display the track info dialog to the end-user
        owner.trackInfoShowing = true;
        // Here the state is reset after trackInfoShowing is set, while Audio39564$TrackInfoFallback resets it
        // before setting the fields.
        Audio39564.resetTrackInfoState(owner);
        owner.showDialog(2);
        // The MediaMetadata label tells this path apart from the fallback's error label in the
        // logged events.
        Analytics.track("Audio", "Show Track Info", "MediaMetadata");
    }
}
