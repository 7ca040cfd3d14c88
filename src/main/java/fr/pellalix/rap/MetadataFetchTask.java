package fr.pellalix.rap;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's 7.html page, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A page without a body is reported with -1, a body that is not those fields with -3, and a
 * failed request with -2; the failed stream then shows empty metadata.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, StreamMetadata> implements TaskCallback {
    static final int ERROR_NO_BODY = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_BAD_FIELDS = -3;

    private final TrackLoadCallback callback;
    private String uri;
    private int errorCode;

    MetadataFetchTask(final TrackLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(final String... uris) {
        uri = uris[0];
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Such servers send the stream itself, not the page, to a player's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds to connect and ten between reads; a timeout is an IOException, so it
            // ends in ERROR_NETWORK.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                // Reading stops once 64 KiB are held; the chunk read at that point is dropped.
                while ((count = in.read(buffer)) != -1 && page.size() < 65536) {
                    page.write(buffer, 0, count);
                }
                in.close();
                // ISO-8859-1 maps each byte to one char, so no byte sequence fails to decode.
                return parse(page.toString("ISO-8859-1"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
    }

    /**
     * @return the page's metadata, or null with errorCode set
     */
    StreamMetadata parse(final String page) {
        final String lower = page.toLowerCase(Locale.US);
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>");
        // A missing body tag, or a closing tag before the opening one, counts as no body.
        if (start == -1 || end < start) {
            errorCode = ERROR_NO_BODY;
            return null;
        }
        // A limit of 7 keeps commas in the song title: "3,1,9,50,7,128,Artist, Song" gives the
        // title "Artist, Song".
        final String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            errorCode = ERROR_BAD_FIELDS;
            return null;
        }
        try {
            // Html.fromHtml turns entities such as &amp; back into characters.
            return new StreamMetadata(
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_FIELDS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        if (metadata != null) {
            callback.onTrackLoaded(metadata);
        } else {
            // The error is reported and empty metadata still delivered, so onTrackLoaded is called
            // on every outcome.
            callback.onLoadError(uri, errorCode);
            callback.onTrackLoaded(StreamMetadata.empty());
        }
    }
}
