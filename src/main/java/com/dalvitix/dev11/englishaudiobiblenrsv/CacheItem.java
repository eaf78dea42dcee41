/*
 * Mutable record of one track's cache entry: a CacheState, the file's name inside the cache folder
 * and a cached flag. empty() returns a new record in state NONE with an empty name each time, so
 * callers may change it without affecting anyone else.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Cache record of one track: its download/playback state, the name of its file in the cache
 * folder (a name, not a path) and whether the file is kept.
 */
public final class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	CacheState state = CacheState.NONE;
	String fileName = "";
	boolean cached;

	/**
	 * A new record in state NONE, for URIs the cache does not know.
	 */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
