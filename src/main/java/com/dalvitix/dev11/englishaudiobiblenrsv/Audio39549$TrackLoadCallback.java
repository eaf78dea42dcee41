/*
 * Load callback of a MetadataFetchTask for one item; loaded stream metadata goes to the owner
 * through access$2900.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39549$TrackLoadCallback implements MetadataFetchTask.LoadCallback
{
	final Audio39549 owner;
	final AudioItem item;

	Audio39549$TrackLoadCallback(Audio39549 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		// The item stored at construction travels with the metadata, so the owner receives both
		// together.
		Audio39549.access$2900(owner, item, metadata);
	}

	@Override
	public final void onError(String url, int result)
	{
		// Only results -3 and -1 record the url; every other error code is ignored.
		if (result == -3 || result == -1)
		{
			owner.lastInvalidUrl = url;
		}
	}
}
