/*
 * Receives a MetadataFetchTask result for one AudioItem: on success, owner, item and metadata go
 * to the static Audio39564.showTrackInfo, and an error may record its source in lastInfoUrl.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39564$TrackDownloadListener implements MetadataFetchTask.LoadCallback {
    final Audio39564 owner;
    final AudioItem item;

    Audio39564$TrackDownloadListener(Audio39564 host, AudioItem item) {
        this.owner = host;
        this.item = item;
    }
    
    @Override
    public final void onSuccess(StreamMetadata metadata) {
        Audio39564.showTrackInfo(owner, item, metadata);
    }

    /**
     * For example errorCode -3 stores source, while errorCode -2 keeps the earlier value.
     */
    @Override
    public final void onError(String source, int errorCode) {
        // Only error codes -1 and -3 record the source on the owner; all other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastInfoUrl = source;
        }
    }
}
