/*
 * Runs MediaMetadataRetriever off the main thread on the first URI only, builds a MetadataResult
 * from the artist, album and year tags, and delivers it to the listener on the main thread.
 * TaskCallback's cancel is satisfied by AsyncTask's own method.
 */
package fr.pellalix.rap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file; a file that cannot be read gives empty metadata.
 */
final class StreamMetadataTask extends AsyncTask<String, Void, MetadataResult> implements TaskCallback {
    private final TrackInfoListener listener;

    StreamMetadataTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataResult doInBackground(final String... uris) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // An empty header map is passed. setDataSource throws a RuntimeException for an
            // unreadable source, which the catch turns into empty metadata.
            mmr.setDataSource(uris[0], new HashMap<String, String>());
            return new MetadataBuilder()
                    .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            return MetadataResult.empty();
        } finally {
            try {
                // release runs on both paths. An IOException from it is only logged, and the value
                // already being returned is kept.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final MetadataResult result) {
        // AsyncTask calls this on the main thread, and not at all once the task is cancelled.
        listener.onMetadataReady(result);
    }
}
