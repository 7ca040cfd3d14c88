package fr.pellalix.rap;

/**
 * Owner type of TrackMetadata, which nothing reads.
 */
final class TrackMetadataReader {
}
