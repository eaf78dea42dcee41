/*
 * Immutable values made only by parse and empty(); parse strips the page's markup and reads seven
 * comma-separated fields, returning null for a page of any other form.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * The figures of a SHOUTcast server's status page (7.html): listeners, stream status, bitrate
 * and the title of the song on air.
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Parameter order follows the page's field order, not the field declarations; parse passes
     * numbers[0] to numbers[5] by position, so reordering either side changes the mapping.
     */
    private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song on air, "" when the page names none. */
    String getSongTitle() {
        return songTitle;
    }

    /** The one shared instance for "no stream information". */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page: its body holds currentListeners, status, peakListeners,
     * maxListeners, uniqueListeners, bitrate and the song title, separated by commas (the title
     * may hold commas of its own). Returns null when the page does not have that form.
     */
    static StreamMetadata parse(String page) {
        // Every tag is removed: "<html><body>5,1,9,100,7,128,Artist - Song, Live</body></html>"
        // becomes "5,1,9,100,7,128,Artist - Song, Live".
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps later commas in the title, so the example gives the title "Artist -
        // Song, Live" rather than an eighth part.
        String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Surrounding spaces are allowed; an empty or non-numeric field, or one beyond int
                // range, throws and makes the whole page null.
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                parts[6].trim());
    }
}
