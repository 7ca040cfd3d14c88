package fr.pellalix.rap;

/**
 * Told of each status change of an AudioCacheMap entry.
 */
interface CacheListener {
    /**
     * Called with the uri whose status changed and its new status.
     */
    void onStatusChanged(String uri, CacheStatus status);
}
