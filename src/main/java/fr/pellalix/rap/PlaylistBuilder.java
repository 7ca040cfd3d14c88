/*
 * Builds a Playlist from tracks given directly, from the audio files of an asset folder, or both,
 * recording progress in a JobState that another thread may cancel. Setters gather the name, modes,
 * texts and tracks. build then scans the folder named by the id when a context is set and the load
 * mode is AUTOMATIC, and makes the Playlist. Cancellation is checked before and after the scan,
 * and a cancelled or failed build returns null.
 */
package fr.pellalix.rap;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds a playlist, as a job that can be cancelled. With a context it reads the audio files of an
 * asset folder; with an id and a name it copies a playlist's parts and adds the tracks of
 * resource arrays.
 */
final class PlaylistBuilder {
    /**
     * Extensions are compared in lower case, so SONG.MP3 matches as well as song.mp3.
     */
    private static final List<String> AUDIO_EXTENSIONS =
            Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "mid", "3gp");

    /**
     * Volatile so that a cancel made on another thread is seen by build's checks.
     */
    private volatile JobState state = JobState.PENDING;
    private Context context;
    private String id;
    private String name;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClassName = "";
    private String description = "";
    private String comment = "";
    private List<String> bookmarks = new ArrayList<String>();
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    PlaylistBuilder(final Context context) {
        this.context = context;
    }

    /**
     * The id is the asset folder of the playlist.
     */
    PlaylistBuilder(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    PlaylistBuilder setPath(final String path) {
        this.id = path;
        // The name is the last path segment, e.g. music/rock gives rock; a path with no slash
        // names itself, since lastIndexOf returns -1.
        this.name = path.substring(path.lastIndexOf('/') + 1);
        return this;
    }

    PlaylistBuilder setContext(final Context context) {
        this.context = context;
        return this;
    }

    PlaylistBuilder setLoadMode(final PlaylistLoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    PlaylistBuilder setPlayOrder(final PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistBuilder setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistBuilder setOwnerClassName(final String ownerClassName) {
        this.ownerClassName = ownerClassName;
        return this;
    }

    PlaylistBuilder withDescription(final String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder withTracks(final List<AudioItem> tracks) {
        // Appends, so given tracks keep their order and come before any asset files build adds.
        this.tracks.addAll(tracks);
        return this;
    }

    PlaylistBuilder withComment(final String comment) {
        this.comment = comment;
        return this;
    }

    PlaylistBuilder withBookmarks(final List<String> bookmarks) {
        this.bookmarks = new ArrayList<String>(bookmarks);
        return this;
    }

    /**
     * One track per file; a missing title, description or type is left empty or STREAM.
     */
    PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descs,
                              final String[] types) {
        // Titles, descriptions and types may be shorter than files; each type must spell STREAM or
        // LIVE exactly, or valueOf throws.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(
                    i < titles.length ? titles[i] : "",
                    files[i],
                    i < descs.length ? descs[i] : "",
                    "", "", "",
                    i < types.length ? PlaybackMode.valueOf(types[i]) : PlaybackMode.STREAM));
        }
        return this;
    }

    /**
     * @return the playlist, or null when the asset folder cannot be read or the job was cancelled
     */
    Playlist build() {
        // A job cancelled before it starts returns null and stays CANCELLED.
        if (isCancelled()) {
            return null;
        }
        state = JobState.RUNNING;
        if (context != null && loadMode == PlaylistLoadMode.AUTOMATIC) {
            try {
                final String[] files = context.getAssets().list(id);
                // Sorting makes track order follow file names rather than the order list returns.
                Arrays.sort(files);
                for (final String file : files) {
                    final int dot = file.lastIndexOf('.');
                    // dot > 0 skips names without an extension or starting with a dot; my_song.mp3
                    // becomes title my song.
                    if (dot > 0 && AUDIO_EXTENSIONS.contains(file.substring(dot + 1).toLowerCase(Locale.US))) {
                        tracks.add(new AudioItem(file.substring(0, dot).replace('_', ' '), file, "", "", "", "",
                                PlaybackMode.STREAM));
                    }
                }
            } catch (IOException e) {
                state = JobState.ERROR;
                return null;
            }
        }
        // A cancel during the scan also ends with null and state CANCELLED.
        if (isCancelled()) {
            return null;
        }
        final Playlist playlist = new Playlist(id, name, id, tracks);
        playlist.setDescription(description);
        playlist.setComment(comment);
        playlist.setBookmarks(bookmarks);
        playlist.setOwnerClassName(ownerClassName);
        // Set once the tracks exist, so SHUFFLE reshuffles the whole list with track 0 kept first.
        playlist.setPlayOrder(playOrder);
        playlist.setRepeatMode(repeatMode);
        state = JobState.DONE;
        return playlist;
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    /**
     * Seen only at build's checks; a cancel after the last check is overwritten when build sets
     * DONE.
     */
    void cancel() {
        state = JobState.CANCELLED;
    }
}
