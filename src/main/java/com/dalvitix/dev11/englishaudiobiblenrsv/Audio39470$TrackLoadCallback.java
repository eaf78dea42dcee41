/*
 * A track loader listener tied to one activity and item. A successful load passes the metadata to
 * showTrackInfo, error codes -3 and -1 store the URL in lastInvalidUrl, and other codes are
 * ignored.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39470$TrackLoadCallback
    implements TrackLoader.Listener {

    final Audio39470 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadedTrack trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            activity.lastInvalidUrl = url;
    }

    Audio39470$TrackLoadCallback(Audio39470 audio, AudioItem audioitem) {
        this.activity = audio;
        this.item = audioitem;
    }
}
