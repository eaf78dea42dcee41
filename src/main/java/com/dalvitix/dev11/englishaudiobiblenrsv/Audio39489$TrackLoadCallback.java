/*
 * TrackInfoTask.Listener bound to one Audio39489 and AudioItem. It forwards each result to
 * showTrackInfo with the captured item.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39489$TrackLoadCallback implements TrackInfoTask.Listener {
    final Audio39489 audio;
    final AudioItem item;

    Audio39489$TrackLoadCallback(Audio39489 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamMetadata metadata) {
        // Only a page that is not a valid 7.html records the URL in lastTrackInfoUrl.
        if (metadata == null) audio.lastTrackInfoUrl = item.uri;
        // A null result is forwarded too, after item.uri has been stored in lastTrackInfoUrl.
        audio.showTrackInfo(item, metadata);
    }
}
