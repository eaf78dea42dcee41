/*
 * Runnable for one Audio39486 and AudioItem. It closes dialog 3 and calls clearTrackInfo and
 * applyTrackInfoColors. It then writes the six track fields, refreshes the views and opens dialog
 * 2.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Fallback when metadata cannot be read: it shows only the title and description.
 */
final class Audio39486$TrackInfoFallback implements Runnable
{

	Audio39486$TrackInfoFallback(Audio39486 audio39486, AudioItem item)
	{
		audio = audio39486;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.applyTrackInfoColors();
		audio.trackTitle = item.title;
		// Fields are cleared so values from an earlier track are not shown.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// updateTrackInfoViews runs after all six fields are set and before showDialog(2).
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.track("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio39486 audio;
	final AudioItem item;
}
