package fr.pellalix.rap;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes a playlist as JSON in an app file; the file carries the time it was written.
 * A file that is not valid JSON leaves the store in the ERROR state.
 */
final class PlaylistStore {
    /**
     * Volatile so a CANCELLED state set from another thread stops the read loop.
     */
    volatile JobState state = JobState.PENDING;
    long timestamp;
    JSONObject json;

    PlaylistStore() {
    }

    /**
     * A playlist that cannot be turned into JSON leaves json null and state ERROR; write then
     * throws.
     */
    PlaylistStore(final Playlist playlist) {
        try {
            this.json = playlist.toJson();
        } catch (JSONException e) {
            this.state = JobState.ERROR;
        }
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    /**
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    void load(final Context context, final String file) throws IOException {
        state = JobState.RUNNING;
        final InputStream in = context.openFileInput(file);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[8192];
            int count;
            // Checked before every read; on cancel the bytes read so far are dropped and the state
            // stays CANCELLED.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        if (isCancelled()) {
            return;
        }
        try {
            json = new JSONObject(bytes.toString("UTF-8"));
            // A file with valid JSON but no "timestamp" also ends in ERROR.
            timestamp = json.getLong("timestamp");
            state = JobState.DONE;
        } catch (JSONException e) {
            state = JobState.ERROR;
        }
    }

    void write(final DataOutputStream stream) throws IOException {
        if (json == null) {
            throw new IOException("No playlist to write");
        }
        try {
            // Stamps the held object itself, so each write changes json; load reads the value
            // back.
            json.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The stream is neither flushed nor closed here; the caller owns it.
        stream.write(json.toString().getBytes("UTF-8"));
    }
}
