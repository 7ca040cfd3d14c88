/*
 * Copies a loaded track into the screen through setTrackInfo, resets the scroll offset and
 * replaces dialog 3 with dialog 2; the item's URI is stored only after showDialog has been called.
 */
package fr.pellalix.rap;

final class TrackLoadRunnable implements Runnable {
    final StreamMetadata track;
    final AudioItem item;
    final Audio122754 audio;

    TrackLoadRunnable(final Audio122754 audio, final AudioItem item, final StreamMetadata track) {
        this.audio = audio;
        this.item = item;
        this.track = track;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.setTrackInfo(item, track);
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        audio.trackInfoUrl = item.getUri();
    }
}
