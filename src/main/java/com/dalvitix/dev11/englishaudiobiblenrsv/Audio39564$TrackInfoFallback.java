/*
 * Runs on the Audio39564 when track metadata cannot be read. It removes dialog 3, then calls
 * dismissLoadingDialog and resetTrackInfoState before writing any field. Title and description
 * come from the AudioItem, and trackInfoShowing is set after updateTrackInfoDisplay.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the same dialog as Audio39564$TrackMetadataCallback when no metadata can be read, with every metadata
 * field blank and a different analytics label.
 */
final class Audio39564$TrackInfoFallback implements Runnable {
    final Audio39564 owner;
    final AudioItem item;
    
    Audio39564$TrackInfoFallback(Audio39564 host, AudioItem item) {
        this.owner = host;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio39564.dismissLoadingDialog(owner);
        Audio39564.resetTrackInfoState(owner);

        // this represents the current album track this track info is about
        owner.trackInfoTitle = item.title;

        // no metadata is available, so the metadata fields are cleared
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";

        // trackInfoShoutcast is blanked on both paths, so it never holds metadata here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39564.updateTrackInfoDisplay(owner);
        
        // display the dialog to the end-user
        owner.trackInfoShowing = true;
        owner.showDialog(2);
        // This class logs through Analytics.track rather than trackEvent, using the
        // AssetFileDescriptor error label.
        Analytics.track("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
