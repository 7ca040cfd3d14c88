package fr.pellalix.rap;

/**
 * Why the playlist moves on: the user asked for the next track, or the current one ended.
 */
public enum AdvanceMode {
    /**
     * AudioService passes MANUAL for the next action and AUTOMATIC at a track's end.
     */
    MANUAL, AUTOMATIC
}
