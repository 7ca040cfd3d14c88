package fr.pellalix.rap;

/**
 * Broadcasts the status changes of the service's own cache map.
 */
final class CacheServiceListener implements CacheListener {
    private final AudioCacheService service;

    CacheServiceListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(final String uri, final CacheStatus status) {
        // The same broadcast as CacheLoadListener, but for the service's own map.
        service.notifyStatus(uri, status);
    }
}
