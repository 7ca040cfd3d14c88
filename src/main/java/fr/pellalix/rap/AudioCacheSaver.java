/*
 * Runs on the IntentService worker thread, so save requests are written one at a time in the order
 * they arrive, and the last one leaves its map in the file. The result broadcast carries the file
 * name, so a receiver can tell which file it is about.
 */
package fr.pellalix.rap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map that it is handed to the named app file and broadcasts SAVED, or
 * ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "fr.pellalix.rap.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "fr.pellalix.rap.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Starts as ERROR and becomes SAVED only once write and close both finished without an
        // IOException.
        final Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                out.close();
            }
            result.setAction(BROADCAST_SAVED);
        } catch (IOException e) {
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
        }
        sendBroadcast(result);
    }
}
