/*
 * Listener bound to one AudioItem. A loaded StreamMetadata goes to the static
 * Audio39499.showTrackInfo with ref and the item, while onLoadError shows nothing.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Passes fetched stream metadata on to the track info display.
 */
final class Audio39499$TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback
{
	final Audio39499 ref;
	final AudioItem item;
	
	Audio39499$TrackInfoLoadCallback(Audio39499 ref, AudioItem item)
	{
		this.ref = ref;
		this.item = item;
	}
	
	@Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        Audio39499.showTrackInfo(ref, this.item, metadata);
    }
	
	@Override
	public final void onLoadError(String url, int errorCode)
    {
		// Only error codes -3 and -1 record the URL in lastInvalidInfoUrl; any other error leaves
		// the recorded URL unchanged.
		if ((errorCode == -3) || (errorCode == -1))
		{		
			// remember the URL that could not be used
	        ref.lastInvalidInfoUrl = url;
		}
    }
}
