/*
 * Whether Playlist plays tracks in list order or in its shuffled play order.
 */
package fr.pellalix.rap;

public enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}
