package fr.pellalix.rap;

/**
 * The tags of a track that the track info dialog shows; missing tags are empty strings.
 */
final class MetadataResult {
    private static final MetadataResult EMPTY = new MetadataResult("", "", "");

    private final String artist;
    private final String album;
    private final String year;

    MetadataResult(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static MetadataResult empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
