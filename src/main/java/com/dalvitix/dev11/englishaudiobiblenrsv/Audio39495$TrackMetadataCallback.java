/*
 * Callback for one AudioItem that turns TrackMetadata, possibly null, into the track info shown in
 * dialog 2. It removes dialog 3, calls dismissDialogIfNeeded, assigns all six fields and updates
 * the view. It then sets showingTrackInfo and calls updateTrackInfoMetaIfNeeded before showing the
 * dialog and logging under MediaMetadata.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

	// Track info handling
	final class Audio39495$TrackMetadataCallback implements MetadataCallback
	{
		final Audio39495 audio;
		final AudioItem item;
		Audio39495$TrackMetadataCallback(Audio39495 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
        @Override
		public final void onMetadata(final TrackMetadata metadata)
        {
	        // Remove track info wait dialog
	        audio.removeDialog(3);
	        audio.dismissDialogIfNeeded();
    		// The title always comes from the item, even when metadata is null.
    		audio.trackInfoTitle = item.title;
    		// Fields are cleared when metadata is null so values from an earlier track are not
    		// shown.
    		if (metadata != null)
    		{
	    		// Each value is copied as given, so a null artist, album or year inside non-null
	    		// metadata stays null.
	    		audio.trackInfoArtist = metadata.artist;
	    		audio.trackInfoAlbum = metadata.album;
	    		audio.trackInfoYear = metadata.year;
    		}
    		else
    		{
	    		audio.trackInfoArtist = "";
	    		audio.trackInfoAlbum = "";
	    		audio.trackInfoYear = "";
    		}
    		// Always cleared, because this path never has Shoutcast data.
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
	        audio.updateTrackInfoView();
	        audio.showingTrackInfo = true;
			audio.updateTrackInfoMetaIfNeeded();
	        // Show track info dialog
	        audio.showDialog(2);
    		
	        // Log show event
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
	}
