/*
 * MetadataCallback for one Audio39486 and AudioItem. The title and description always come from
 * the item. Only artist, album and year can come from the TrackMetadata.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fills the track-info fields from the metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio39486$TrackMetadataCallback implements MetadataCallback
{

	Audio39486$TrackMetadataCallback(Audio39486 audio39486, AudioItem item)
	{
		audio = audio39486;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(TrackMetadata metadata)
	{
		// Dialog 3 is removed before the fields change and before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year blanked.
		if (metadata != null)
		{
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackYear = metadata.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// Shoutcast is always blank on this path.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Views are refreshed before showingTrackInfo is set and before applyTrackInfoColors. Here
		// applyTrackInfoColors runs after the field writes, whereas the fallback calls it before
		// them.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.applyTrackInfoColors();
		audio.showDialog(2);
		Analytics.track("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio39486 audio;
	final AudioItem item;
}
