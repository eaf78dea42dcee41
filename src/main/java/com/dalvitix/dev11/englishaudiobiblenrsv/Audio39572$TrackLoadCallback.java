/*
 * TrackInfoTask listener for one item. It notes a null result and then passes the item and that
 * result, null or not, to the owner's loadTrackInfo.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39572$TrackLoadCallback implements TrackInfoTask.Listener {
    private final Audio39572 owner;
	private final AudioItem item;
	
	Audio39572$TrackLoadCallback(Audio39572 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		// Only a page that is not a valid 7.html records the URL in lastInvalidHtml.
		if (metadata == null) owner.lastInvalidHtml = item.uri;
		owner.loadTrackInfo(item, metadata);
	}
}
