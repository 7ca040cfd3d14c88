package fr.pellalix.rap;

/**
 * Where MetadataFetchTask reports a live stream's status, or the error code of a failed fetch.
 */
interface TrackLoadCallback {
    /**
     * Gets the status of every successful fetch; failures go to onLoadError.
     */
    void onTrackLoaded(StreamMetadata trackMetadata);

    void onLoadError(String errorMessage, int errorCode);
}
