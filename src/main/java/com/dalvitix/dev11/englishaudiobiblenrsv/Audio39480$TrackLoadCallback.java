/*
 * Listener for one item's track-info fetch. Results go with that item to the activity's
 * onTrackInfoReceived, and status reports can only update trackInfoMessage.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39480$TrackLoadCallback implements TrackInfoFetcher.Listener {
	final Audio39480 activity;
	final AudioItem item;

	Audio39480$TrackLoadCallback(final Audio39480 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Passes the fetched info to the activity together with the item it was requested for.
		activity.onTrackInfoReceived(item, info);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Keep the message only for status codes -3 and -1
		if (code == -3 || code == -1) {
			// Any other status code leaves the previous message in place.
			activity.trackInfoMessage = message;
		}
	}

}
