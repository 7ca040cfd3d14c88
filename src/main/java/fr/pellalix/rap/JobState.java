/*
 * Stages of a job; PlaylistBuilder moves through pending, running, done, error or cancelled.
 */
package fr.pellalix.rap;

public enum JobState {
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}
