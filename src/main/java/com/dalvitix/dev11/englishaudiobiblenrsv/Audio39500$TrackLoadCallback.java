/*
 * MetadataFetchTask listener bound to one AudioItem. onLoadComplete passes the item and the
 * StreamMetadata to owner.showTrackInfo, and onLoadError shows nothing.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39500$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio39500 owner;
	final AudioItem item;

	Audio39500$TrackLoadCallback(Audio39500 paramAudio39500, AudioItem paramAudioItem) {
		this.owner = paramAudio39500;
		this.item = paramAudioItem;
	}

	@Override
	public final void onLoadComplete(StreamMetadata paramStreamMetadata) {
		this.owner.showTrackInfo(this.item, paramStreamMetadata);
	}

	@Override
	public final void onLoadError(String paramString, int paramInt) {
		// Only codes -3 and -1 record the URL as lastBadUrl. Other errors are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.owner.lastBadUrl = paramString;
	}
}
