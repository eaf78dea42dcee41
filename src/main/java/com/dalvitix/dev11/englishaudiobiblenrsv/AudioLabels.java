/*
 * Builds fallback text for share messages: the activity's title when the context is an activity
 * with a non-empty title, otherwise the application label loaded through the package manager.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.Activity;
import android.content.Context;

/**
 * Text for share messages when no track title is known.
 */
final class AudioLabels
{
	private AudioLabels()
	{
	}

	/**
	 * The title of the screen (an activity context), else the app's name.
	 * @param trackIndex index of the last track, -1 when none is known; not used, the result is the same
	 */
	static String getLabel(Context context, int trackIndex)
	{
		CharSequence label = context instanceof Activity ? ((Activity)context).getTitle() : null;
		if ((label == null) || (label.length() == 0))
			label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label.toString();
	}
}
