package fr.pellalix.rap;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio122754 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio122754 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadataReady(final MetadataResult metadata) {
        audio.removeDialog(3);
        Audio122754.access$5000(audio);
        audio.trackInfoTitle = item.getTitle();

        // A null result shows empty artist, album and year instead of failing.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            //No metadata was to be had, so just show empty fields
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.getUrl();

        Audio122754.access$4600(audio);
        audio.showingTrackInfo = true;
        Audio122754.access$5300(audio);
        audio.showDialog(2);
    }
}
