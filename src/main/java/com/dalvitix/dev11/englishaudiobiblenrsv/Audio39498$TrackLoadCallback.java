/*
 * Listener bound to one AudioItem. A loaded StreamMetadata goes to the static
 * Audio39498.showTrackInfo with the activity and the item, and onError shows nothing.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows track info once stream metadata has been loaded.
 */
final class Audio39498$TrackLoadCallback
	implements StreamMetadataLoader.LoadCallback 
{
	final Audio39498 activity;
	final AudioItem item;

	Audio39498$TrackLoadCallback(Audio39498 parent, AudioItem trackItem) {
		activity = parent;
		item = trackItem;
	}
	
	@Override
	public final void onLoaded(StreamMetadata m) {
		Audio39498.showTrackInfo(activity, item, m);
	}
	
	@Override
	public final void onError(String htmlToParse, int httpStatus) {
		// Only codes -3 and -1 store the response text in lastBadHtml. Any other code keeps the
		// earlier value.
		if ((httpStatus == -3)
			|| (httpStatus == -1)) {
			// keep the response text for these error codes
			activity.lastBadHtml = htmlToParse;
		}
	}
}
