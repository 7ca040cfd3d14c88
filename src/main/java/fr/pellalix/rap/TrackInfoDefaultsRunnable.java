/*
 * Shows the track-info dialog with only the item's title and URI filled in. Every other field is
 * emptied, the pending task and item are cleared, the scroll offset resets to 0, and dialog 3
 * gives way to dialog 2.
 */
package fr.pellalix.rap;

final class TrackInfoDefaultsRunnable implements Runnable {
    final Audio122754 audio;
    final AudioItem item;

    TrackInfoDefaultsRunnable(final Audio122754 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);

        audio.trackLoadTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = "";
        audio.trackInfoUrl = item.getUri();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
