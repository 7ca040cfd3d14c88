package fr.pellalix.rap;

/**
 * One cached uri: its local file, its download status, the playback position reached in it, and
 * whether the file is complete.
 */
final class CacheItem {
    String localPath = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean completed;

    /**
     * A new instance each call, since a CacheItem's fields are changed in place.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
