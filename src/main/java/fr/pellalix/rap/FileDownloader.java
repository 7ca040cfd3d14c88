/*
 * Downloads are queued on the IntentService worker and run one at a time in onHandleIntent.
 * Cancels skip the queue in onStartCommand and go into the shared cancelled set. The worker checks
 * that set before connecting, before each buffer read and after the copy. Every outcome is a
 * broadcast that echoes the request's source uri, target path and autoplay flag, so a receiver can
 * match it to its request.
 */
package fr.pellalix.rap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time. The file is written beside its path and
 * moved there once complete, so a file at TO_PATH is always whole. A response of an unacceptable
 * MIME type, an HTTP error or a redirect that was not followed (http to https), or a failed
 * transfer ends in ERROR; the CANCEL action stops the
 * download of its uri, running or queued.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "fr.pellalix.rap.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "fr.pellalix.rap.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "fr.pellalix.rap.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "fr.pellalix.rap.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "fr.pellalix.rap.FileDownloader.broadcast.ERROR";

    /**
     * Synchronized because the main thread adds to it while the worker thread checks and removes.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here on the main thread, since the worker is busy with the download.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            return START_NOT_STICKY;
        }
        // A new request clears a cancel that came when no download of its uri was left to stop.
        if (intent != null) {
            // Without this, a stale cancel would stop the next download of that uri as soon as it
            // began.
            cancelled.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // The parent queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(final String action, final Intent request, final String errorMessage) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Defaults to false when the request has no autoplay flag.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // remove consumes the cancel, so one cancel affects one request only.
        if (cancelled.remove(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        // A whole file already at the target is reported as downloaded without contacting the
        // server, unless the request asks to overwrite.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        // For example, ".../x_a.mp3" is first written as ".../x_a.mp3.part".
        final File part = new File(target.getPath() + ".part");
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it ends in ERROR.
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                final int code = connection.getResponseCode();
                // HttpURLConnection follows redirects only within one protocol. Redirects across
                // protocols, such as http to https, return their 3xx code here. For example, a 404
                // gives "HTTP 404 Not Found".
                if (code >= 300) {
                    broadcast(BROADCAST_ERROR, intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                final String type = connection.getContentType();
                final ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Matching is by prefix, so a refused "text/" rejects "text/html; charset=utf-8".
                // The check is skipped when there is no type or no list.
                for (int i = 0; type != null && refused != null && i < refused.size(); i++) {
                    if (type.startsWith(refused.get(i))) {
                        broadcast(BROADCAST_ERROR, intent, "Unacceptable MIME type: " + type);
                        return;
                    }
                }
                // Sent only after the status and type checks pass.
                broadcast(BROADCAST_DOWNLOADING, intent, null);
                final InputStream in = connection.getInputStream();
                // A .part file left by an earlier attempt is overwritten from the start. A target
                // folder that does not exist makes this throw, which ends in ERROR.
                final OutputStream out = new FileOutputStream(part);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The cancel set is checked before every read, so a cancel takes effect within
                    // one 8192-byte buffer.
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                // Also runs on the early returns above, which skip the rename step below.
                connection.disconnect();
            }
            // A cancel that arrives after the last read still drops the finished copy.
            if (cancelled.remove(fromUri)) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
            } else if (part.renameTo(target)) {
                broadcast(BROADCAST_DOWNLOADED, intent, null);
            } else {
                part.delete();
                broadcast(BROADCAST_ERROR, intent, "Could not write " + target);
            }
        } catch (IOException e) {
            // On any I/O failure the partial file is removed and the target is left untouched.
            part.delete();
            broadcast(BROADCAST_ERROR, intent, e.toString());
        }
    }
}
