/*
 * Bridges MetadataFetchTask to Audio39490 for one AudioItem. onLoaded forwards to loadTrackInfo
 * with the captured item. onError writes nothing but lastBadHtml, and nothing is rethrown.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * A {@link MetadataFetchTask.LoadCallback} that passes the loaded {@link StreamMetadata} and the
 * provided {@link AudioItem} on to {@link Audio39490}.
 *
 * <p>On some errors the returned HTML is kept in {@link Audio39490#lastBadHtml}.</p>
 */
final class Audio39490$TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    /**
     * Activity displaying the UI.
     */
    final Audio39490 audio;

    /**
     * Track whose metadata is loaded.
     */
    final AudioItem item;

    /**
     * Constructor.
     * @param audio
     *        The {@link Audio39490} to associate this handler with
     * @param item
     *        The {@link AudioItem} whose track metadata is to be obtained
     */
    Audio39490$TrackInfoLoadCallback(
        Audio39490 audio,
        AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Handle loaded metadata.
     * @param s
     *        a {@link StreamMetadata} object containing the loaded metadata
     */
    @Override
    public final void onLoaded(
        StreamMetadata s) {
        // The result is paired with the item captured at construction, not one read from the
        // activity.
        audio.loadTrackInfo(item, s);
    }

    /**
     * Handle any errors encountered when loading the metadata.
     * @param html
     *        HTML returned when the load didn't succeed
     * @param error
     *        error status code
     */
    @Override
    public final void onError(
        String html,
        int error) {
        // Only codes -3 and -1 keep the HTML, and each one overwrites the previous value. Other
        // codes are ignored.
        switch (error) {
            // Both cases fall through to the same store, so -3 and -1 are handled alike. For
            // example, error -2 leaves lastBadHtml unchanged.
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
