/*
 * Holds a playlist's tracks, its current track and its play settings, and writes them to and reads
 * them from JSON. Track indexes always mean list order, and the list itself is never reordered.
 * Under SHUFFLE, next and previous find the current track's position in the order array, step from
 * there and map the new position back to a list index. The PlaylistStore constructor restores
 * order, current index and modes, and falls back to the identity order and the first track when
 * saved values do not fit. A current index of -1 occurs only for an empty list.
 */
package fr.pellalix.rap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track. Shuffle keeps a play order apart from the list
 * order, so the list on screen never moves. The id is the playlist's asset folder, which the
 * expanded playlist keeps.
 */
public final class Playlist {
    /**
     * Compared by isSamePlaylist; PlaylistBuilder passes the same string as both id and folder.
     */
    private final String id;
    private final String name;
    private final String folder;
    private String description = "";
    private String comment = "";
    private List<String> bookmarks = new ArrayList<String>();
    private String ownerClassName = "";
    /**
     * Copied on construction, and getTracks hands out only a read-only view, so the count stays
     * equal to the order array's length.
     */
    private final ArrayList<AudioItem> tracks;
    /**
     * Play order: list indexes in the order they are played. The identity until shuffled.
     */
    private int[] order;
    /**
     * List index of the current track; -1 only when there are no tracks.
     */
    private int currentIndex;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private PlaybackState playerState = PlaybackState.Stopped;

    Playlist(final String id, final String name, final String folder, final List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.tracks = new ArrayList<AudioItem>(tracks);
        this.order = identity(this.tracks.size());
        this.currentIndex = this.tracks.isEmpty() ? -1 : 0;
    }

    /**
     * Reads the playlist that the store loaded.
     */
    Playlist(final PlaylistStore store, final Context context) {
        final JSONObject json = store.json;
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.folder = json.optString("folder");
        this.description = json.optString("description");
        this.comment = json.optString("comment");
        this.ownerClassName = json.optString("ownerClassName");
        this.tracks = new ArrayList<AudioItem>();
        final JSONArray items = json.optJSONArray("tracks");
        // A missing tracks array leaves the playlist empty.
        for (int i = 0; items != null && i < items.length(); i++) {
            tracks.add(AudioItem.fromJson(items.optJSONObject(i)));
        }
        final JSONArray marks = json.optJSONArray("bookmarks");
        for (int i = 0; marks != null && i < marks.length(); i++) {
            bookmarks.add(marks.optString(i));
        }
        this.order = identity(tracks.size());
        final JSONArray savedOrder = json.optJSONArray("order");
        // A saved order is used only when its length matches the track count; otherwise the
        // identity order stays.
        if (savedOrder != null && savedOrder.length() == tracks.size()) {
            for (int i = 0; i < order.length; i++) {
                order[i] = savedOrder.optInt(i);
            }
        }
        // A saved index out of range, e.g. 5 for three tracks, falls back to 0, or to -1 when
        // there are no tracks.
        this.currentIndex = json.optInt("currentIndex", tracks.isEmpty() ? -1 : 0);
        if (!isValidIndex(currentIndex)) {
            currentIndex = tracks.isEmpty() ? -1 : 0;
        }
        // A missing key gives the default name; a stored name that is not a constant makes valueOf
        // throw IllegalArgumentException.
        this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        this.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
        this.playerState = PlaybackState.valueOf(json.optString("playerState", PlaybackState.Stopped.name()));
    }

    /**
     * Writes every key the store constructor reads, so a saved playlist comes back with its
     * shuffled order and current track.
     */
    JSONObject toJson() throws JSONException {
        final JSONArray items = new JSONArray();
        for (final AudioItem item : tracks) {
            items.put(item.toJson());
        }
        final JSONArray playOrderArray = new JSONArray();
        for (final int index : order) {
            playOrderArray.put(index);
        }
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("folder", folder)
                .put("description", description)
                .put("comment", comment)
                .put("bookmarks", new JSONArray(bookmarks))
                .put("ownerClassName", ownerClassName)
                .put("tracks", items)
                .put("order", playOrderArray)
                .put("currentIndex", currentIndex)
                .put("repeatMode", repeatMode.name())
                .put("playOrder", playOrder.name())
                .put("playerState", playerState.name());
    }

    /**
     * Play order in which position i plays list index i; size 3 gives {0, 1, 2}.
     */
    private static int[] identity(final int size) {
        final int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * True when the screen's track arrays hold tracks to add to the asset playlist.
     */
    static boolean isExpandable(final Context context) {
        // Expansion is offered only when the track file array has at least one entry.
        return context.getResources().getStringArray(R.array.Audio122754_track_files).length > 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFolder() {
        return folder;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(final String description) {
        this.description = description;
    }

    public String getComment() {
        return comment;
    }

    void setComment(final String comment) {
        this.comment = comment;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }

    void setBookmarks(final List<String> bookmarks) {
        this.bookmarks = bookmarks;
    }

    void setOwnerClassName(final String ownerClassName) {
        this.ownerClassName = ownerClassName;
    }

    public List<AudioItem> getTracks() {
        return Collections.unmodifiableList(tracks);
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * Returns null rather than throwing for an index outside the list, including -1 on an empty
     * playlist.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range indexes are ignored, so currentIndex stays a valid index or -1.
     */
    public void setCurrentIndex(final int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.isSame(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares ids, so a playlist rebuilt from the same folder counts as the same even as another
     * object; isSameInstance checks identity.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isSameInstance(final Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(final Playlist other) {
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    /**
     * Turning shuffle on shuffles the play order.
     */
    public void setPlayOrder(final PlayOrder playOrder) {
        // Only a switch into SHUFFLE reshuffles; setting SHUFFLE again keeps the order, and under
        // SEQUENTIAL the array stays as it was, ignored by next and previous.
        if (playOrder == PlayOrder.SHUFFLE && this.playOrder != PlayOrder.SHUFFLE) {
            shuffle();
        }
        this.playOrder = playOrder;
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlaybackState(final PlaybackState playerState) {
        this.playerState = playerState;
    }

    /**
     * A new random play order that starts with the current track, so the rest follow it.
     */
    public void shuffle() {
        // Every list index except the current one goes into rest, so the current track takes
        // position 0 and the rest follow at random; with current 2 of 4 tracks the order may
        // become {2, 0, 3, 1}.
        final List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, new Random());
        int next = 0;
        // The index is -1 only for an empty playlist, whose order array has no slots to fill.
        if (currentIndex != -1) {
            order[next++] = currentIndex;
        }
        for (final int index : rest) {
            order[next++] = index;
        }
    }

    /**
     * Sequential play uses the list index itself; shuffled play searches order for it, e.g. order
     * {2, 0, 3, 1} with current 3 gives position 2.
     */
    private int playPosition() {
        if (playOrder == PlayOrder.SEQUENTIAL) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int atPlayPosition(final int position) {
        return playOrder == PlayOrder.SEQUENTIAL ? position : order[position];
    }

    /**
     * Moves to the next track in play order. A track that ends by itself is played again under
     * ONE_TRACK; past the last track the list starts over only under ALL_TRACKS. False when the
     * current track does not change for want of a next one.
     */
    public boolean next(final AdvanceMode mode) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK only a track ending by itself repeats; a next asked for by the user
        // still advances.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With order {2, 0, 3, 1} and current 1, position becomes 4, past the end: ALL_TRACKS
        // wraps to position 0 and list index 2, any other mode returns false and keeps track 1.
        int position = playPosition() + 1;
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = atPlayPosition(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one the list wraps to the last
     * only under ALL_TRACKS.
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        // Sequential with current 0 gives -1: ALL_TRACKS moves to index size - 1, other modes keep
        // track 0 and return false.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = tracks.size() - 1;
        }
        currentIndex = atPlayPosition(position);
        return true;
    }
}
