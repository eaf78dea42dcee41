/*
 * Implements MetadataFetchTask.LoadCallback for one Audio39486 and AudioItem. Each successful
 * StreamMetadata goes to showTrackInfo with the captured item, and some error text is stored in
 * lastInvalidHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Callback bound to one screen and one item. It shows the fetched track info or records the error
 * text.
 */
final class Audio39486$TrackLoadCallback implements MetadataFetchTask.LoadCallback
{

	Audio39486$TrackLoadCallback(Audio39486 audio39486, AudioItem item)
	{
		audio = audio39486;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(String message, int errorCode)
	{
		// Only these two codes keep the message. All other errors are ignored silently.
		if (errorCode == -3 || errorCode == -1)
		{
			// Each matching error overwrites the previously stored message.
			audio.lastInvalidHtml = message;
		}
	}

	final Audio39486 audio;
	final AudioItem item;
}
