package fr.pellalix.rap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the named app file and broadcasts it as LOADED, or ERROR when
 * the file is unreadable. A file that does not exist yet loads as an empty map, so that the cache
 * service takes it as its cache file and saves into it.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "fr.pellalix.rap.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "fr.pellalix.rap.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR; only a successful read or a missing file turns it into LOADED.
        final Intent result = new Intent(BROADCAST_ERROR);
        // Receivers must list the DEFAULT category in their filters to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
                result.setAction(BROADCAST_LOADED);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // First run: an empty map with the default cache folder.
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
            result.setAction(BROADCAST_LOADED);
        } catch (IOException e) {
            // On a read or format error only the message travels; no map is attached.
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
        }
        sendBroadcast(result);
    }
}
