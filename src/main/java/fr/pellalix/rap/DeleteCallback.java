package fr.pellalix.rap;

/**
 * Marks a cache entry whose file was deleted as no longer complete, as deleteAudio does for a file
 * already gone, and broadcasts the deletion.
 */
final class DeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    DeleteCallback(final AudioCacheService service, final String uri, final String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleted(final boolean deleted) {
        // Completion is cleared before the status turns READY, and the deletion is broadcast last.
        // On failure the entry is left as it was.
        if (deleted) {
            service.setCompleted(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.notifyDeleted(uri, path);
        } else {
            service.notifyErrorMessage(path, "Could not delete " + path);
        }
    }
}
