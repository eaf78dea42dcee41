package com.dalvitix.dev11.englishaudiobiblenrsv;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio39546 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio39546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String exceptionName, int exceptionMsg) {
		// Only codes -3 and -1 record the error name. Any other code is ignored.
		if(exceptionMsg == -3 || exceptionMsg == -1) {
			audio.lastErrorMessage = exceptionName;
		}
	}
}
