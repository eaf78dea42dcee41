/*
 * MetadataFetchTask listener bound to one AudioItem. onLoaded passes the activity, the item and
 * the StreamMetadata to Audio39501.access$2900, and onError shows nothing and at most stores the
 * message in trackInfoErrorMessage.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Receives the result of fetching an audio item's metadata.
 */
final class Audio39501$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio39501 outer;
	final AudioItem item;

	Audio39501$TrackLoadCallback(final Audio39501 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Called when metadata loads successfully. Hands the metadata and the item
	 * on to the activity.
	 *
	 * @param streamMetadata
	 */
	@Override
	public final void onLoaded(final StreamMetadata streamMetadata) {
		// The item fixed at construction goes with the metadata, so the result stays tied to that
		// item.
		Audio39501.access$2900(this.outer, this.item, streamMetadata);
	}

	/**
	 * Called when fetching metadata fails.
	 *
	 * @param extra error message
	 * @param what error code
	 */
	@Override
	public final void onError(final String extra, final int what) {
		// Keep the error message for codes -3 and -1.
		if (what == -3 || what == -1) {
			// Other codes leave any earlier message in place. A new -3 or -1 overwrites it.
			outer.trackInfoErrorMessage = extra;
		}
	}
}
