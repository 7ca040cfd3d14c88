package fr.pellalix.rap;

/**
 * Broadcasts the status changes of a cache map that the loader brought in.
 */
final class CacheLoadListener implements CacheListener {
    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    CacheLoadListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(final String uri, final CacheStatus status) {
        // Reaches the service through the receiver, so the broadcast goes out from the service.
        receiver.service.notifyStatus(uri, status);
    }
}
