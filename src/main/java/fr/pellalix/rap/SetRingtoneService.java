/*
 * Works on IntentService's worker thread, one intent at a time: it reads the item, folder and
 * sound-type extras, opens the track from the app's assets or over a URL, inserts a MediaStore
 * audio row, streams the bytes into that row and registers it as the default for the type. The
 * result intent starts out as the error broadcast. Its action is switched to the success action
 * only after the default is set, so an exception at any step leaves ERROR in place, and exactly
 * one broadcast goes out per intent.
 */
package fr.pellalix.rap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's default ringtone, notification or alarm sound: adds a sound to
 * MediaStore in the external folder of that kind, copies the track's audio into it and makes it
 * the default.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "fr.pellalix.rap.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "fr.pellalix.rap.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_ value. When the extra is absent, TYPE_RINGTONE is used, and
     * any type other than notification or alarm is stored in the ringtones folder.
     */
    public static final String EXTRA_RINGTONE_TYPE = "fr.pellalix.rap.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "fr.pellalix.rap.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "fr.pellalix.rap.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the IntentService worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Built as the failure broadcast up front so that every exit from the try block, including
        // one through the catch, still sends something.
        final Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Picks the shared-storage folder, for example TYPE_ALARM gives DIRECTORY_ALARMS; any
            // other value falls back to DIRECTORY_RINGTONES.
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            final String uri = item.getUri();
            // Asset items are opened relative to the folder extra, so folder "tracks" with uri
            // "a.mp3" opens "tracks/a.mp3"; a null or empty folder uses the uri as it is. Every
            // other item is read through a plain URL stream.
            final InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri)
                    : new URL(uri).openStream();
            final Uri soundUri;
            // The inner try keeps the input stream closed even when the insert or the copy fails.
            try {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, uri.substring(uri.lastIndexOf('/') + 1));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
                // Exactly one of the three kind flags is set for the three known types, and
                // IS_MUSIC false keeps the sound out of music listings.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert can return null instead of throwing, so this turns that case into an
                // exception and the catch leaves the ERROR action.
                if (soundUri == null) {
                    throw new IOException("MediaStore did not take " + uri);
                }
                // Copies in 8 KB chunks until read returns -1; the finally closes the output even
                // after a failed write.
                final OutputStream out = getContentResolver().openOutputStream(soundUri);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Runs only once the copy has finished and both streams are closed, so the default
            // never points at a partly written sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        sendBroadcast(result);
    }
}
