/*
 * Runnable that clears the Audio39569 activity's previous track info, fills it from one AudioItem
 * alone, opens dialog 2 and logs the error-path analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39569$TrackInfoFallback
	implements Runnable {

    final Audio39569 audio;
    final AudioItem item;

    /**
     * Fallback when metadata could not be read: the dialog shows only the title and description,
     * and the other fields stay blank.
     */
    @Override
    public final void run() {
	audio.removeDialog(3);
	audio.clearTrackInfoState();
	// refreshTrackInfoVisibility runs twice: here, before showingTrackInfo is set, and again after
	// the flag is true.
	audio.refreshTrackInfoVisibility();
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.refreshTrackInfoFields();
	audio.showingTrackInfo = true;
	audio.refreshTrackInfoVisibility();
	audio.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39569$TrackInfoFallback(final Audio39569 audio, final AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

}
