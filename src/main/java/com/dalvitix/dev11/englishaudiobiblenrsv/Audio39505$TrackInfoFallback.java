/*
 * Runnable that opens dialog 2 for the captured item without metadata. It calls
 * clearTrackInfoViews and refreshTrackInfoViews before the fields change and updateTrackInfoHeader
 * after them, whereas the metadata callback calls refreshTrackInfoViews last.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39505$TrackInfoFallback implements Runnable {
	final Audio39505 outer;
	final AudioItem item;

	Audio39505$TrackInfoFallback(Audio39505 audio39505, AudioItem audioitem) { outer = audio39505; item = audioitem; }
	@Override
	public final void run() {
		// This fallback shows only the item's title and description, blanks the other fields, and
		// is logged as an AssetFileDescriptor error.
		outer.removeDialog(3);
		outer.clearTrackInfoViews();
		outer.refreshTrackInfoViews();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoHeader();
		// Set before showDialog(2), as in the metadata callback.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
