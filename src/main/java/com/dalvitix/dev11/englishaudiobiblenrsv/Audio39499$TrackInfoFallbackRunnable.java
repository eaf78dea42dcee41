/*
 * Runnable for one AudioItem that opens dialog 2 from the item's title and description alone,
 * blanking artist, album, year and Shoutcast, and logs under the AssetFileDescriptor label.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the track info dialog without metadata when reading it failed.
 */
final class Audio39499$TrackInfoFallbackRunnable implements Runnable
{
	final Audio39499 ref;
	final AudioItem item;
	
	Audio39499$TrackInfoFallbackRunnable(Audio39499 ref, AudioItem item)
	{
		this.ref = ref;
		this.item = item;
	}
	
	@Override
	public final void run()
    { 
		// These are the same steps as Audio39499$TrackInfoMetadataCallback with every metadata field empty,
		// except that the layout is refreshed before the text fields are set.
		ref.removeDialog(3);
		Audio39499.clearTrackInfoState(ref);

		Audio39499.refreshTrackInfoLayout(ref);
		
		ref.trackInfoTitle = item.title;
		ref.trackInfoArtist = "";
		ref.trackInfoAlbum = "";
		ref.trackInfoYear = "";
		ref.trackInfoShoutcast = "";
		ref.trackInfoDescription = item.description;
		Audio39499.updateTrackInfoText(ref);
		
		// showingTrackInfo is set after updateTrackInfoText and before showDialog(2), the same
		// order as in the metadata callback.
		ref.showingTrackInfo = true;
		ref.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
