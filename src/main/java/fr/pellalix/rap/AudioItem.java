/*
 * Immutable track record. Every string field becomes empty and the mode becomes STREAM when null,
 * so no getter returns null. It converts to and from JSON and to and from a parcel, and both forms
 * keep the mode by its enum name. isAsset decides only by whether the uri holds "://", and
 * isCacheable and isUriShown build on it.
 */
package fr.pellalix.rap;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. A uri without a scheme names a file of the playlist's asset folder;
 * any other uri is played from the network.
 */
public final class AudioItem implements Parcelable {
    private final String title;
    private final String uri;
    private final String description;
    private final String album;
    private final String artist;
    private final String year;
    private final PlaybackMode playbackMode;

    public AudioItem(final String title, final String uri, final String description, final String album,
                     final String artist, final String year, final PlaybackMode playbackMode) {
        // These defaults let isSame and toJson use the fields without null checks.
        this.title = title != null ? title : "";
        this.uri = uri != null ? uri : "";
        this.description = description != null ? description : "";
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.year = year != null ? year : "";
        this.playbackMode = playbackMode != null ? playbackMode : PlaybackMode.STREAM;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public String getDescription() {
        return description;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public PlaybackMode getPlaybackMode() {
        return playbackMode;
    }

    public boolean isAsset() {
        return !uri.contains("://");
    }

    /**
     * Only a remote file can be downloaded into the cache; assets are local and live streams
     * never end.
     */
    public boolean isCacheable() {
        return !isAsset() && !playbackMode.isLive();
    }

    /**
     * A remote uri is worth sharing; an asset name means nothing outside the app.
     */
    public boolean isUriShown() {
        return !isAsset();
    }

    /**
     * The same track: both null, or the same uri and title.
     */
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            // True only when both are null.
            return a == b;
        }
        // Description, album, artist, year and mode are ignored, so two entries sharing a uri and
        // a title count as one track.
        return a.uri.equals(b.uri) && a.title.equals(b.title);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("title", title)
                .put("uri", uri)
                .put("description", description)
                .put("album", album)
                .put("artist", artist)
                .put("year", year)
                .put("playbackMode", playbackMode.name());
    }

    static AudioItem fromJson(final JSONObject json) {
        // optString gives "" for a missing key, and a missing mode falls back to STREAM. A mode
        // name that no constant has makes valueOf throw IllegalArgumentException, which is not
        // caught here.
        return new AudioItem(json.optString("title"), json.optString("uri"),
                json.optString("description"), json.optString("album"), json.optString("artist"),
                json.optString("year"),
                PlaybackMode.valueOf(json.optString("playbackMode", PlaybackMode.STREAM.name())));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(playbackMode.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the strings are read in the order they
            // were written.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), PlaybackMode.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
