/*
 * Callback tied to one Audio39485 and one AudioItem. A successful load goes to
 * Audio39485.access$2900 together with that item. A failure can only record its URL in
 * lastInvalidUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * ContentsLoader callback that passes the loaded track info of an AudioItem to the player.
 */
final class Audio39485$TrackLoadCallback implements ContentsLoader.LoadCallback {

	final Audio39485 activity;
	final AudioItem item;
	
	Audio39485$TrackLoadCallback(Audio39485 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(LoadResult result) {
		// The item captured at construction is passed along with the result.
		Audio39485.access$2900(activity, item, result);
	}

	@Override
	public final void onLoadError(String url, int statusCode) {
		// Remember the URL for these error codes.
		if (statusCode == -3 || statusCode == -1) {
			// Other status codes leave lastInvalidUrl unchanged, so it keeps the last URL that
			// failed with -3 or -1.
			activity.lastInvalidUrl = url;
		}
	}

}
