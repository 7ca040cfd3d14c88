package fr.pellalix.rap;

/**
 * How a track is played: STREAM for a file played from its uri or asset, LIVE for a live stream.
 */
public enum PlaybackMode {
    STREAM, LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
