/*
 * Reads tags from an asset's file region on a background thread and hands them to a listener.
 * doInBackground passes the descriptors to extractMetadata, which uses only the first one and
 * returns an empty result when it is null or when extraction throws. onPostExecute delivers the
 * result unless the task was cancelled, and onCancelled drops the listener so a cancelled task
 * makes no callback.
 */
package fr.pellalix.rap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Load metadata using some asset(s) asynchronously and notify with the results.
 *
 */
public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, MetadataResult>
        implements TaskCallback {
    private TrackInfoListener listener;

    /**
     * Construct with all the information needed to load metadata.
     *
     * @param listener where the metadata is returned
     */
    public MetadataLoader(final TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Extract the metadata.
     *
     * @param descriptors files to extract from
     * @return metadata
     */
    private static MetadataResult extractMetadata(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; an empty argument array throws
        // ArrayIndexOutOfBoundsException here, before the try block.
        if (descriptors[0] != null) {
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // Offset and length restrict reading to the asset's slice of the underlying file
                // rather than the whole file.
                mmr.setDataSource(
                        descriptors[0].getFileDescriptor(),
                        descriptors[0].getStartOffset(),
                        descriptors[0].getLength()
                );

                final MetadataBuilder builder = new MetadataBuilder()
                        .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // The finally block still releases the retriever before this value reaches the
                // caller.
                return builder.build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Release runs on success and failure alike; an IOException from it is only
                // printed, so the built result or the empty one is still returned.
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the first descriptor is null or after a caught exception.
        return MetadataResult.empty();
    }

    @Override
    protected MetadataResult doInBackground(final AssetFileDescriptor... descriptors) {
        return extractMetadata(descriptors);
    }

    @Override
    protected void onPostExecute(final MetadataResult result) {
        // Both checks are needed: cancelled tasks must stay silent, and onCancelled may already
        // have nulled the listener.
        if (!isCancelled() && listener != null) {
            listener.onMetadataReady(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
