/*
 * Runnable for one AudioItem that shows dialog 2 from the item alone. Title and description come
 * from the item, the other four fields are emptied, trackInfoShown is set, and the
 * AssetFileDescriptor label is logged.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Shows the Track Info dialog without metadata after fetching the metadata
 * failed.
 */
final class Audio39501$TrackInfoFallback implements Runnable {
	final Audio39501 outer;
	final AudioItem item;

	Audio39501$TrackInfoFallback(final Audio39501 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same fields as the null-metadata branch of the metadata callback, but access$4700 runs
		// before the fields are set. The analytics label tells the two paths apart.
		outer.removeDialog(3);
		Audio39501.access$4500(outer);
		Audio39501.access$4700(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		// Genre and comment are the fields emptied here, and access$4300 runs only after all six
		// assignments.
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;

		Audio39501.access$4300(outer);
		outer.trackInfoShown = true;

		outer.showDialog(2);
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}

}
