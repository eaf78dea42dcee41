/*
 * TrackInfoLoader callback bound to one item: a loaded TrackInfo goes with that item to
 * showTrackInfo, and the HTML from two error codes is kept on the owner.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39506$TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
    final Audio39506 audio; final AudioItem item;

    Audio39506$TrackInfoLoadCallback(Audio39506 audio, AudioItem item) { this.audio = audio; this.item = item; }

    @Override
    public final void onLoaded(TrackInfo value) {
        audio.showTrackInfo(item, value);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are dropped here.
        if (error == -3 || error == -1) {
            // A later matching error overwrites the stored HTML.
            audio.lastBadHtml = html;
        }
    }
}
