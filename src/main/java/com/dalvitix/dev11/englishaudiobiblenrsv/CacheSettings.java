/*
 * Answers the audio cache switches from two constants, both true, so every caller sees caching and
 * auto-download as enabled; the private constructor prevents instances.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * App-wide audio cache settings. The app offers no preference for them, so they are fixed here.
 */
final class CacheSettings
{
	private static final boolean CACHE_ENABLED = true;
	private static final boolean AUTO_DOWNLOAD_ENABLED = true;

	private CacheSettings()
	{
	}

	/**
	 * Downloaded tracks are kept and played from the cache.
	 */
	static boolean isCacheEnabled()
	{
		return CACHE_ENABLED;
	}

	/**
	 * Tracks left queued for download are queued again when a screen refreshes its cache view.
	 */
	static boolean isAutoDownloadEnabled()
	{
		return AUTO_DOWNLOAD_ENABLED;
	}
}
