/*
 * Listener bound to one AudioItem. A loaded StreamMetadata goes to audio.showTrackInfo with that
 * item, and an error shows nothing and at most stores its HTML.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

	// Track info handling
	final class Audio39495$TrackLoadCallback implements MetadataFetchTask.LoadCallback
	{
		final Audio39495 audio;
		final AudioItem item;
		Audio39495$TrackLoadCallback(Audio39495 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
        @Override
		public final void onMetadataLoaded(StreamMetadata metadata)
        {
    		audio.showTrackInfo(item, metadata);
        }
		@Override
		public final void onError(String html, int i) 
		{
			// Only codes -3 and -1 keep the HTML in lastBadHtml. Any other code is ignored.
			if (i == -3 || i == -1)
			{
				audio.lastBadHtml = html;
			}
			
		}
	}
