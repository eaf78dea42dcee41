/*
 * Runnable for one AudioItem, used when metadata cannot be read, that shows dialog 2 built from
 * the item alone and logs under the AssetFileDescriptor label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

	/**
	 * Shows track info using only the item's title and description. The other fields are cleared
	 * so values from an earlier track do not remain.
	 */
	final class Audio39495$TrackInfoFallback implements Runnable
	{
		final Audio39495 audio;
		final AudioItem item;
		Audio39495$TrackInfoFallback(Audio39495 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
        @Override
        public final void run()
        {
	        // Remove track info wait dialog
	        audio.removeDialog(3);
	        // dismissDialogIfNeeded and updateTrackInfoMetaIfNeeded both run before the fields
	        // change, while updateTrackInfoView runs after all six are set and before
	        // showingTrackInfo becomes true.
	        audio.dismissDialogIfNeeded();
	        audio.updateTrackInfoMetaIfNeeded();
    		audio.trackInfoTitle = item.title;
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
	        audio.updateTrackInfoView();
	        audio.showingTrackInfo = true;
	        // Show track info dialog
	        audio.showDialog(2);

	        // Log show event
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
	}
