package com.dalvitix.dev11.englishaudiobiblenrsv;

final class TrackInfoLoadCallback implements StreamMetadataLoader.LoadCallback {
    private final Audio39572 owner;
	private final AudioItem item;
	
	TrackInfoLoadCallback(Audio39572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String requestUrl, int what) {
		// Only a what of -3 or -1 records the request URL in lastInvalidHtml. Other errors are
		// ignored.
		if (what == -3 || what == -1) {
			owner.lastInvalidHtml = requestUrl;
		}
	}
}
