/*
 * Holds no state and ignores its Context argument; the private constructor keeps the class
 * static-only.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;

/**
 * Playback preferences. The app has no player-type setting: getPlayerType always returns
 * STREAM, so tracks are streamed by AudioService.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
