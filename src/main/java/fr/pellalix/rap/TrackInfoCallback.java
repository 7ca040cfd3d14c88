/*
 * Receives loaded metadata for one item, fills the screen's track-info fields and swaps dialog 3
 * for dialog 2. Title, description and URL come from the item, while artist, album and year come
 * from the metadata, or are empty strings when it is null. The shoutcast field is always emptied
 * and the scroll offset is reset to the top.
 */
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
        audio.trackLoadTask = null;
        audio.trackInfoTitle = item.getTitle();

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

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoUrl = item.getUri();

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
