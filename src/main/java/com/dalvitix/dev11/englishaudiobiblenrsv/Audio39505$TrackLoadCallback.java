/*
 * MetadataFetchTask callback for one captured item: loaded metadata goes with that item to
 * showTrackInfo, and data from selected errors is left in lastBadHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39505$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio39505 outer;
	final AudioItem item;

	Audio39505$TrackLoadCallback(Audio39505 audio39505, AudioItem audioitem) { outer = audio39505; item = audioitem; }
	@Override
	public final void onLoaded(StreamMetadata shoutcastInfo) {
		// The item comes from this callback's field, not from the owner's state.
		outer.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(String errorData, int errorId) {
		// Only error ids -3 and -1 keep the error data in lastBadHtml; any other error is ignored.
		if (errorId == -3 || errorId == -1) outer.lastBadHtml = errorData;
	}
}
