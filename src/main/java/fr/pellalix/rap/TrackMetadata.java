/*
 * Mutable metadata record tied to its reader, starting with empty title, artist, album and genre
 * and an empty entries list; callers build it through the byte-taking constructor.
 */
package fr.pellalix.rap;

import java.util.ArrayList;
import java.util.List;

final class TrackMetadata {
    final TrackMetadataReader owner;

    String title;
    String artist;
    String album;
    String genre;
    List entries;

    private TrackMetadata(final TrackMetadataReader owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.entries = new ArrayList();
    }

    TrackMetadata(final TrackMetadataReader owner, final byte unused) {
        this(owner);
    }
}
