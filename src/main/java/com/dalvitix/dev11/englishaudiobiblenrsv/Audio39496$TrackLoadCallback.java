/*
 * DownloadListener bound to one AudioItem. A loaded StreamMetadata is passed with the owner and
 * the item to Audio39496.access$2900, and an error at most records its URL on the owner.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39496$TrackLoadCallback
		implements StreamMetadataDownloader.DownloadListener
{
	Audio39496$TrackLoadCallback(Audio39496 audio39496, AudioItem item)
	{
		this.owner = audio39496;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		Audio39496.access$2900(this.owner, this.item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the URL in lastInvalidUrl. All other codes are
		// ignored.
		if (error == -3 || error == -1) {
			owner.lastInvalidUrl = url;
		}
	}

	final Audio39496 owner;
	final AudioItem item;
}
