package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;

/**
 * Playback preferences. The app has no player-type setting: tracks are always streamed by
 * AudioService (decision 9).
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
