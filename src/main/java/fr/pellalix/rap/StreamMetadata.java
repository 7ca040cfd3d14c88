/*
 * Immutable value: every field is set once in the constructor and read back only through getters,
 * with no setters and no derived values.
 */
package fr.pellalix.rap;

/**
 * A live stream's status as its server's 7.html page gives it. empty() is one shared instance,
 * which the screen tells apart by reference.
 */
final class StreamMetadata {
    /**
     * All counts are zero and the title is an empty string. Because empty() returns this single
     * object, identity comparison recognises it, but a separately built object with the same
     * values is not the same reference.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Takes the values as given; no range checks are made, so counts and bitrate can be any int.
     */
    StreamMetadata(final int currentListeners, final int status, final int peakListeners,
                   final int maxListeners, final int uniqueListeners, final int bitrate,
                   final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
