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
        // Used when no metadata is available: the title and URL come from the item and the other
        // fields are blank.
        audio.removeDialog(3);

        Audio122754.access$5000(audio);
        Audio122754.access$5300(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.getUrl();
        Audio122754.access$4600(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
