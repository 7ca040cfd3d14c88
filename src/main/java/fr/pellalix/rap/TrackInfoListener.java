package fr.pellalix.rap;

/**
 * Where the tags of an asset or a remote file are reported.
 */
interface TrackInfoListener {
    /**
     * StreamMetadataTask calls this on the main thread, with empty metadata on failure.
     */
    void onMetadataReady(MetadataResult metadata);
}
