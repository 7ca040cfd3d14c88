package fr.pellalix.rap;

/**
 * State of the audio player, broadcast by name in AudioService's STATE extra.
 */
public enum PlaybackState {
    /**
     * Playlist saves these by name and reads them back with valueOf, so a renamed constant no
     * longer matches a saved playlist.
     */
    Preparing, Stopped, Paused, Playing
}
