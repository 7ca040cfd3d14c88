/*
 * Download state of a cache entry; a new CacheItem starts at NONE.
 */
package fr.pellalix.rap;

public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
