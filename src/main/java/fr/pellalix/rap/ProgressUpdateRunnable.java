/*
 * Copies the audio service's current position into the seek bar and time label. While playback
 * continues it re-posts the screen's progressRunnable on the seek bar one second later, giving a
 * once-per-second loop that stops when playback does. It does nothing without both a service and a
 * seek bar.
 */
package fr.pellalix.rap;

final class ProgressUpdateRunnable implements Runnable {
    final Audio122754 audio;

    ProgressUpdateRunnable(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        final int position;
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                position = audio.audioService.getCurrentPosition();

                // A position of -1 is still written to the bar, but the label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    final String formattedTime =
                            TimeFormatter.format(position);
                    audio.setTimeCurrent(formattedTime);
                } else {
                    audio.seekBar.setProgress(position);
                    audio.setTimeCurrent("0:00");
                }

                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(
                            audio.progressRunnable,
                            1000L
                    );
                }
            }
        }
    }
}
