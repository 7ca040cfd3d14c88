/*
 * How playback repeats: not at all, one track, or every track in turn.
 */
package fr.pellalix.rap;

public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
