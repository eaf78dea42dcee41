/*
 * Load callback of a MetadataFetchTask tied to one item; results go to showTrackInfo unchecked, so
 * a null result reaches it too, while errors only touch lastInvalidTrackUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/** Shows the track info of an AudioItem once its metadata has been loaded */
final class Audio39553$TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    Audio39553$TrackInfoLoadCallback(Audio39553 audioPlayer, AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    /**
     * The item passed to showTrackInfo is the one fixed at construction, not one taken from
     * result.
     */
    @Override public final void onLoaded(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 record the source in lastInvalidTrackUrl. Every other code is ignored,
     * and no error is shown for any code.
     */
    @Override public final void onLoadError(String through, int errorCode) {
        // Remember the failing source for these error codes
        if (errorCode == -3 || errorCode == -1) {
            owner.lastInvalidTrackUrl = through;
        }
    }

    private final Audio39553 owner;
    private final AudioItem item;
}
