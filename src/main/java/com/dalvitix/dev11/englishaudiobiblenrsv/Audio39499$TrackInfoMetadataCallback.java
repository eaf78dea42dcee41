/*
 * Callback for one AudioItem that turns TrackMetadata, possibly null, into the six track info
 * fields and shows dialog 2. It clears the state, assigns the fields, calls updateTrackInfoText
 * and sets showingTrackInfo. Only then does it call refreshTrackInfoLayout, the reverse of the
 * fallback runnable's order, before showing the dialog.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the track info dialog with the metadata read for an audio item.
 */
final class Audio39499$TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio39499 ref;
	final AudioItem item;
	
	Audio39499$TrackInfoMetadataCallback(Audio39499 ref, AudioItem item)
	{
		this.ref = ref;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata metadata)
    {
    	// Dialog 3 is removed and the old state cleared before the fields are filled, so no value
    	// from an earlier track remains.
    	ref.removeDialog(3);
    	
    	Audio39499.clearTrackInfoState(ref);
    	ref.trackInfoTitle = item.title;
    	// Null metadata leaves artist, album and year as empty strings rather than null.
    	if (metadata != null)
    	{
    		// Values are copied as given, so a null field in non-null metadata stays null.
    		ref.trackInfoArtist = metadata.artist;
    		ref.trackInfoAlbum = metadata.album;
    		ref.trackInfoYear = metadata.year;
    	}
    	else
    	{
    		ref.trackInfoArtist = "";
    		ref.trackInfoAlbum = "";
    		ref.trackInfoYear = "";
    	}
    	ref.trackInfoShoutcast = "";
    	ref.trackInfoDescription = item.description;
    	Audio39499.updateTrackInfoText(ref);
    	
    	ref.showingTrackInfo = true;
    	Audio39499.refreshTrackInfoLayout(ref);
		ref.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
