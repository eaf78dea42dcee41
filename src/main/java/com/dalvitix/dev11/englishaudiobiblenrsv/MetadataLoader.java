/*
 * Declares only the nested StatusListener, which receives a track's source URI and its new cache
 * state.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * The cache side's listener for the download state of a track (AudioCacheMap.statusListener).
 */
public interface MetadataLoader {

	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheState state);
	}
}
