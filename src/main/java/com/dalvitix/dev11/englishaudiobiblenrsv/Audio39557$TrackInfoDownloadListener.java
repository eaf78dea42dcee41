/*
 * Listener of a MetadataDownloader for one item; a loaded DownloadedMetadata, null included, goes
 * to showTrackInfo2 with that item, and errors only touch lastBadHtml.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Forwards downloaded track metadata to the activity.
 */
final class Audio39557$TrackInfoDownloadListener implements MetadataDownloader.Listener
{
    final Audio39557 audio;
    final AudioItem item;

    Audio39557$TrackInfoDownloadListener (Audio39557 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded (DownloadedMetadata metadata)
    {
        this.audio.showTrackInfo2(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message. Other errors are dropped.
        if (code == -3 || code == -1)
            this.audio.lastBadHtml = message;
    }
}
