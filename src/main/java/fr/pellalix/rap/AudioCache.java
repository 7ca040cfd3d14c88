package fr.pellalix.rap;

/**
 * The audio cache: for each remote uri, where its file is kept, how its download stands and the
 * playback position reached in it.
 */
interface AudioCache {
    /**
     * Keys are remote uris; in AudioCacheMap a uri without an entry reads as an empty item, not
     * null.
     */
    CacheItem getItem(String path);

    String getLocalPath(String path);

    String getFileName(String path);

    String getAudioCacheDir();

    String createPath(String path);

    boolean isCached(String path);

    boolean hasItem(String path);

    CacheStatus getStatus(String fileURI);

    void setListener(CacheListener listener);

    void setProgress(String fileURI, int progress);

    void setProgress(String fileURI, int progress, CacheStatus status);

    /**
     * fileName here is the same uri key as elsewhere.
     */
    void setStatus(String fileName, CacheStatus status);

    void setFilePath(String fileURI, String filePath);

    void setCompleted(String fileUri, boolean completed);
}
