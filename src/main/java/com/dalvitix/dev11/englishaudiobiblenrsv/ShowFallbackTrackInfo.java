/*
 * Runnable that replaces the owner's dialog with the track-info panel, filled only from the
 * track's title and description with the other fields blanked, then logs an analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class ShowFallbackTrackInfo implements Runnable {
    final Audio39502 owner;    
    final AudioItem track;
    
    ShowFallbackTrackInfo(Audio39502 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
 
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The reset runs first, so the fields set below are not cleared before fillTrackInfo
        // copies them.
        owner.resetTrackInfo();
        owner.showTrackInfoPanel();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.fillTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
