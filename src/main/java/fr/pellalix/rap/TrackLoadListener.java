package fr.pellalix.rap;

final class TrackLoadListener implements TrackLoadCallback {
    final Audio122754 audio;
    final AudioItem item;

    TrackLoadListener(final Audio122754 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(final StreamMetadata trackMetadata) {
        audio.postTrackInfo(item, trackMetadata);
    }

    @Override
    public void onLoadError(final String errorMessage, final int errorCode) {
        // Bad fields and a missing body keep the message as the last bad HTML; every other code
        // is ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_FIELDS:
            case MetadataFetchTask.ERROR_NO_BODY:
                audio.lastBadHtml = errorMessage;
                return;
        }
    }
}
