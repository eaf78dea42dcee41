/*
 * StreamMetadataLoader callback for one AudioItem. A successful load passes the item and the
 * result to the activity's showTrackInfo. An error can only record the URL in lastInvalidInfoUrl.
 * Neither method touches dialogs itself.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

final class Audio39571$TrackInfoLoadCallback implements StreamMetadataLoader.LoadCallback {

    final Audio39571 activity;
    final AudioItem item;
    
    Audio39571$TrackInfoLoadCallback(Audio39571 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 record the URL in lastInvalidInfoUrl. Every other error code leaves it
     * unchanged and shows nothing.
     */
    @Override
    public final void onLoadError(String url, int errorCode) {        
        if ((errorCode == -3)
                || (errorCode == -1)) {
            activity.lastInvalidInfoUrl = url;
        }
    }
    
}
