/*
 * Load callback of a MetadataTask for one item; every loaded result, null or not, goes to the
 * owner's showTrackInfo with that item.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Forwards loaded metadata to the owner and records the info source for two specific codes.
 */
final class Audio39552$TrackLoadCallback implements MetadataTask.LoadCallback
{
	final Audio39552 owner;
	final AudioItem item;

	Audio39552$TrackLoadCallback(Audio39552 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * The source string is stored as given, replacing any earlier lastInfoSource.
	 */
	@Override
	public final void onInfo(String source, int bufferingPercent)
	{
		// Only -3 and -1 update lastInfoSource; every other value is ignored.
		if(bufferingPercent == -3
		   || bufferingPercent == -1)
		{
			owner.lastInfoSource = source;
		}
	}
}
