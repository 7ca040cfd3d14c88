package fr.pellalix.rap;

/**
 * AUTOMATIC takes every audio file of the playlist's asset folder as a track.
 */
public enum PlaylistLoadMode {
    /**
     * The builder scans asset folders only when this mode is set.
     */
    AUTOMATIC
}
