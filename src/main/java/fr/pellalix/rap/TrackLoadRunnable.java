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
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio122754.access$3200(audio, item, track);
        Audio122754.access$4600(audio);
        // Must be set before showDialog so the dialog is built as track info.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio122754.access$4100(audio, item.getSource());
    }
}
