/*
 * Runnable that, for one AudioItem, clears the Audio39570 activity's track info, refills it from
 * the item alone, opens dialog 2 and sends the error-path analytics event.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39570$TrackInfoFallback
	implements Runnable {

	@Override
	public final void run() {
		// Fallback when the file can't be read: shows only the item's own title and description.
		outer.removeDialog(3);
		Audio39570.clearTrackInfo(outer);
		// Here hideTrackInfo runs before the fields are filled and before showingTrackInfo is set.
		// The metadata callback calls it only after setting the flag.
		Audio39570.hideTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio39570.refreshTrackInfo(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// This label tells this path apart from the MediaMetadata one in Analytics.
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio39570$TrackInfoFallback(Audio39570 outer, AudioItem audiotitle) {
		this.outer = outer;
		item = audiotitle;
	}

	final AudioItem item;
	final Audio39570 outer;
}
