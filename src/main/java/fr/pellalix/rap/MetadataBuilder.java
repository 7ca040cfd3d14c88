package fr.pellalix.rap;

/**
 * Collects the tags that MediaMetadataRetriever extracts, null for a missing one. The dialog shows
 * artist, album and year; title, duration and genre are taken but not shown.
 */
final class MetadataBuilder {
    private String artist;
    private String album;
    private String year;

    /**
     * Takes the tag only to keep the chain; the value is dropped.
     */
    MetadataBuilder title(final String title) {
        return this;
    }

    MetadataBuilder artist(final String artist) {
        this.artist = artist;
        return this;
    }

    MetadataBuilder album(final String album) {
        this.album = album;
        return this;
    }

    MetadataBuilder year(final String year) {
        this.year = year;
        return this;
    }

    MetadataBuilder duration(final String duration) {
        return this;
    }

    MetadataBuilder genre(final String genre) {
        return this;
    }

    /**
     * A missing tag becomes an empty string, so the result never holds null.
     */
    MetadataResult build() {
        return new MetadataResult(artist != null ? artist : "", album != null ? album : "",
                year != null ? year : "");
    }
}
