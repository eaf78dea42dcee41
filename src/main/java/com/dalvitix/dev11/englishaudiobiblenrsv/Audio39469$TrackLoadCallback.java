/*
 * Passes fetch results back to Audio39469, which owns the shared lastBadHtml field. Each instance
 * serves one item, fixed when it is built.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows fetched metadata against the item captured at creation. Errors other than -1 and -3 are
 * ignored and leave lastBadHtml unchanged.
 */
final class Audio39469$TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	
	final Audio39469 owner;
	final AudioItem item;
	
	Audio39469$TrackLoadCallback(Audio39469 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	/**
	 * Invoked with the fetched stream metadata
	 * @param metadata The entity representing the fetched metadata
	 */
	@Override
	public final void onStreamMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Invoked when fetching fails
	 * @param message The String that was being parsed
	 * @param failure The kind of error that occurred; the text is kept for -1 and -3
	 */
	@Override
	public final void onError(final String message, final int failure) {
		if (failure == -3 || failure == -1) {
			// Each qualifying error replaces the text kept before, so only the latest one remains.
			owner.lastBadHtml = message;
		}
	}
}
